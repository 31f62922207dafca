/*
 * Calls a label or empty-results builder with the captured RumiColors, the first argument, the o_2
 * and the unboxed Integer. Kinds 0 and 1 cast the first argument to w0_2 for EnableLabel or
 * LeaveOffLabel. Any other kind casts it to c_2 for emptyResultsText, so its expected type depends
 * on kind.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.theme.RumiColors;

import d2.o_2;

import f1.w0_2;

import h1.c_2;

import v8.q_2;

/** Three-argument lambda group capturing colors; {@code kind} selects the target. */
public final class ColorsTripleLambda implements q_2 {

    public final int kind;

    public final RumiColors colors;

    public ColorsTripleLambda(RumiColors colors, int i) {
        this.kind = i;
        this.colors = colors;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.kind) {
            case 0:
                return RussianSitesSuggestionKt.EnableLabel(this.colors, (w0_2) obj, (o_2) obj2, ((Integer) obj3).intValue());
            case 1:
                return RussianSitesSuggestionKt.LeaveOffLabel(this.colors, (w0_2) obj, (o_2) obj2, ((Integer) obj3).intValue());
            default:
                return ServerPickerKt.emptyResultsText(this.colors, (c_2) obj, (o_2) obj2, ((Integer) obj3).intValue());
        }
    }
}
