/*
 * Captures four values and replays one of three composable calls when invoked with a composer and
 * an Integer mask. The typed constructor sets kind 0, which feeds PagesKt.textStateContent with
 * the mask passed in. The generic constructor takes kind from its caller: 1 calls v_2.a and any
 * other value calls z1.n0_2.b, and both use the mask from d2.b_2.x(1) instead of the one passed
 * in.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

import i1.v_2;

import p2.t_2;

import compose.content.c2_2;
import compose.content.q1_2;
import compose.content.z_2;

public final class ScreenDispatchFunction implements v8.Function2 {
    public final int kind;
    public final Object label;
    public final Object self;
    public final Object modifier;
    public final Object action;

    public ScreenDispatchFunction(String label, AppViewModel model, d2.i1_2 firstState, d2.i1_2 secondState) {
        this.kind = 0;
        this.label = label;
        this.self = model;
        this.modifier = firstState;
        this.action = secondState;
    }

    /**
     * The fields are untyped, so the objects must match the casts for the kind. Kind 1 needs
     * Function0, t_2, i1.f0_2 and h1.n_2; other kinds need z_2, q1_2, c2_2 and Function2. A
     * mismatch throws ClassCastException only when invoke runs.
     */
    public ScreenDispatchFunction(Object obj, Object obj2, Object obj3, Object obj4, int i, int kind) {
        this.kind = kind;
        this.label = obj;
        this.self = obj2;
        this.modifier = obj3;
        this.action = obj4;
    }

    @Override // v8.Function2
    public final Object invoke(Object obj, Object obj2) {
        int intValue = ((Integer) obj2).intValue();
        switch (this.kind) {
            case 0:
                return PagesKt.textStateContent((String) this.label, (AppViewModel) this.self, (d2.i1_2) this.modifier, (d2.i1_2) this.action, (d2.o_2) obj, intValue);
            case 1:
                v_2.a((v8.Function0) this.label, (t_2) this.self, (i1.f0_2) this.modifier, (h1.n_2) this.action, (d2.o_2) obj, d2.b_2.x(1));
                return i8.Unit.INSTANCE;
            default:
                z1.n0_2.b((z_2) this.label, (q1_2) this.self, (c2_2) this.modifier, (v8.Function2) this.action, (d2.o_2) obj, d2.b_2.x(1));
                return i8.Unit.INSTANCE;
        }
    }
}
