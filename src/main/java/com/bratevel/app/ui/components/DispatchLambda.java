/*
 * One v8.l_2 implementation shared by four callbacks and selected by caseId, with first, second,
 * third and flag holding the captured values. Cases 0 and 1 forward to HeroKt and
 * VerticalVpnToggleKt helpers. Case 2 runs two lists of h1.p_2 items against a w0_2 builder, and
 * any other caseId may draw an image on a y2.c_2 scope. All casts happen in invoke, so the field
 * types must match the chosen case.
 */
package com.bratevel.app.ui.components;

import app.task.m_2;

import com.bratevel.app.ui.Connection;

import d2.c3_2;
import d2.i1_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import m2.g_2;

import n3.w0_2;

import p3.i0_2;

import w2.x_2;
import w2.z_2;

import y2.e_2;

public final class DispatchLambda implements v8.l_2 {
    public final int caseId;
    public final Object first;
    public final boolean flag;
    public final Object second;
    public final Object third;

    /**
     * General constructor in which the caller chooses caseId; the dedicated constructors below fix
     * caseId at 1 and 2.
     */
    public DispatchLambda(Object first, boolean flag, Object second, Object third, int caseId) {
        this.caseId = caseId;
        this.first = first;
        this.flag = flag;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke(Object value) {
        int caseId = this.caseId;
        boolean flag = this.flag;
        switch (caseId) {
            case 0:
                return HeroKt.HeroLiftAnimatable$lambda$7$lambda$6$lambda$5((HeroLift) this.first, flag, (HeroPose) this.second, (HeroMotionKind) this.third, (x_2) value);
            case 1:
                return VerticalVpnToggleKt.applySemantics$lambda$1((String) this.first, (Connection) this.second, flag, (v8.a_2) this.third, (x3.x_2) value);
            case 2: {
                c3_2 state = (i1_2) this.first;
                ArrayList list = (ArrayList) this.second;
                w0_2 builder = (w0_2) value;
                // builder.x is true only while both lists run their b(builder, flag) calls, and it
                // is set back to false after them.
                builder.x = true;
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ((h1.p_2) list.get(i)).b(builder, flag);
                }
                // third must be a List, because it is sized as a Collection but read through
                // List.get.
                Object others = this.third;
                int size2 = ((Collection) others).size();
                for (int i = 0; i < size2; i++) {
                    ((h1.p_2) ((List) others).get(i)).b(builder, flag);
                }
                builder.x = false;
                // state.getValue() is read after the builder pass, and its result is discarded.
                state.getValue();
                return i8.x_2.a;
            }
            default: {
                v8.a_2 visible = (v8.a_2) this.first;
                z_2 image = (z_2) this.second;
                w2.l_2 filter = (w2.l_2) this.third;
                i0_2 drawScope = (i0_2) (y2.c_2) value;
                drawScope.a();
                y2.b_2 drawContext = drawScope.x;
                // Nothing is drawn when visible returns false, but invoke still returns x_2.a.
                if ((Boolean) visible.invoke()) {
                    // With flag set, the draw is bracketed. contextState.k() is saved into
                    // previousSize, then n() is called on i() and o(-1, 1, center) on
                    // contextState.y. previousSize goes back to m_2.v in a finally block, which
                    // runs even if e_2.u0 throws.
                    if (flag) {
                        long center = drawContext.a0();
                        g_2 contextState = drawContext.y;
                        long previousSize = contextState.k();
                        contextState.i().n();
                        try {
                            ((v1.o_2) contextState.y).o(-1.0f, 1.0f, center);
                            e_2.u0(drawScope, image, 0L, 0.0f, filter, 46);
                        } finally {
                            m_2.v(contextState, previousSize);
                        }
                    } else {
                        e_2.u0(drawScope, image, 0L, 0.0f, filter, 46);
                    }
                }
                return i8.x_2.a;
            }
        }
    }

    /**
     * Builds case 1, with text, connection and action stored in first, second and third.
     */
    public DispatchLambda(String text, Connection connection, boolean flag, v8.a_2 action) {
        this.caseId = 1;
        this.first = text;
        this.second = connection;
        this.flag = flag;
        this.third = action;
    }

    /**
     * Builds case 2, with the state, the main list and the second list stored in first, second and
     * third.
     */
    public DispatchLambda(i1_2 state, ArrayList list, List others, boolean flag) {
        this.caseId = 2;
        this.first = state;
        this.second = list;
        this.third = others;
        this.flag = flag;
    }
}
