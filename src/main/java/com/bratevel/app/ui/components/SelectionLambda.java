/*
 * Serves two one-argument callbacks, with the constructor used choosing which. Kind 0 draws an
 * indicator through KitKt.drawIndicator. Kind 1 stores an x1.w_2 value on an x3 receiver under the
 * key x1.x_2.c. The same fields change meaning with kind: leftSide holds RumiColors or a g_2, and
 * the two booleans select either drawing options or the handle and side.
 */
package com.bratevel.app.ui.components;

import com.bratevel.app.ui.theme.RumiColors;

import m1.b0_2;

import t2.d_2;

import x1.g_2;

import x3.w_2;
import x3.x_2;

public final class SelectionLambda implements v8.Function1 {
    public final int kind;
    public final Object leftSide;
    public final boolean startSelected;
    public final boolean self;

    public SelectionLambda(boolean z, RumiColors colors, boolean z2) {
        this.kind = 0;
        this.startSelected = z;
        this.leftSide = colors;
        this.self = z2;
    }

    public SelectionLambda(g_2 seg, boolean z, boolean leftAnchored) {
        this.kind = 1;
        this.leftSide = seg;
        this.startSelected = z;
        this.self = leftAnchored;
    }

    @Override // v8.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    d_2 drawScope = (d_2) obj;
                    return KitKt.drawIndicator(this.startSelected, (RumiColors) this.leftSide, this.self, drawScope);
                }
            default:
                {
                    g_2 seg = (g_2) this.leftSide;
                    x_2 receiver = (x_2) obj;
                    // a is called on every invocation, not once in the constructor.
                    long position = seg.a();
                    // startSelected true picks SelectionStart, false SelectionEnd; self true picks
                    // Left, false Right. The mask clears the top bit of each 32-bit half before
                    // the comparison.
                    w_2 key = x1.x_2.c;
                    // last argument is true when the packed position is specified
                    x1.w_2 info = new x1.w_2(this.startSelected ? b0_2.SelectionStart : b0_2.SelectionEnd, position,
                            this.self ? x1.v_2.Left : x1.v_2.Right, (0x7fffffff7fffffffL & position) != 9205357640488583168L);
                    ((x3.k_2) receiver).e(key, info);
                    return i8.Unit.INSTANCE;
                }
        }
    }
}
