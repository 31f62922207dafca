/*
 * Passes the captured RumiColors and the single argument, cast to e_2, to one of two SheetsKt
 * footer builders; the kind set in the constructor picks which one.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.theme.RumiColors;

import v8.l_2;

import y2.e_2;

/** Lambda group sharing the captured colors; {@code kind} selects the target. */
public final class ThemeSheetInvoker implements l_2 {

    public final int kind;

    public final RumiColors colors;

    public ThemeSheetInvoker(RumiColors colors, int i) {
        this.kind = i;
        this.colors = colors;
    }

    @Override
    public final Object invoke(Object obj) {
        // Only kind 0 selects sheetContentPlanFooter, and every other value, negative ones
        // included, falls through to plansFooterRow.
        switch (this.kind) {
            case 0:
                return SheetsKt.sheetContentPlanFooter(this.colors, (e_2) obj);
            default:
                return SheetsKt.plansFooterRow(this.colors, (e_2) obj);
        }
    }
}
