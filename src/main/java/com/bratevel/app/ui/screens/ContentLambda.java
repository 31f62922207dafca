/*
 * Runs one of four calls, each given a captured object, a stored int, and the o_2 plus Integer
 * passed to invoke. Kinds 0 to 2 forward to NightOrbitIconsKt, RussianSitesSuggestionKt and
 * SheetsKt. Kind 3 is set only by the second constructor; it calls d_2.b with the captured t_2 and
 * returns x_2.a.
 */
package com.bratevel.app.ui.screens;

import p2.t_2;

import d2.b_2;
import d2.o_2;

import d3.f_2;

import i8.x_2;

import m1.d_2;

import v8.a_2;
import v8.l_2;
import v8.p_2;

/** Lambda group with one captured value and an int; {@code kind} selects the target. */
public final class ContentLambda implements p_2 {

    public final int kind;

    public final Object captured;

    public final int value;

    /**
     * Arguments come as value, then kind, then the captured object: new ContentLambda(5, 2, icon)
     * gives kind 2 and calls sheetIcon(icon, 5, ...).
     */
    public ContentLambda(int i, int i2, Object obj) {
        this.kind = i2;
        this.captured = obj;
        this.value = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return NightOrbitIconsKt.updateNightOrbitIcons((a_2) this.captured, this.value, (o_2) obj, ((Integer) obj2).intValue());
            case 1:
                return RussianSitesSuggestionKt.RecomposeSuggestion((l_2) this.captured, this.value, (o_2) obj, ((Integer) obj2).intValue());
            case 2:
                return SheetsKt.sheetIcon((f_2) this.captured, this.value, (o_2) obj, ((Integer) obj2).intValue());
            default:
                o_2 composer = (o_2) obj;
                ((Integer) obj2).intValue();
                // The incoming Integer is unboxed but not passed on. d_2.b receives b_2.x(1) and
                // the stored int instead.
                d_2.b((t_2) this.captured, composer, b_2.x(1), this.value);
                return x_2.a;
        }
    }

    // The second argument is not used; the third one is stored.
    public ContentLambda(t_2 modifier, int i, int i2) {
        this.kind = 3;
        this.captured = modifier;
        this.value = i2;
    }
}
