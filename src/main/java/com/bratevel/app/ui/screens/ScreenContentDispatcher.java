/*
 * Feeds the captured RumiColors, plus the composer and unboxed mask, to one of three renderers.
 * Kind 0 goes to PagesKt.helpSupportTitleEntry, 1 to RussianSitesSuggestionKt.DirectTitle, and any
 * other value to RussianSitesSuggestionKt.BodyText.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.theme.RumiColors;

public final class ScreenContentDispatcher implements v8.Function2 {
    public final int kind;
    public final RumiColors colors;

    public ScreenContentDispatcher(RumiColors colors, int kind) {
        this.kind = kind;
        this.colors = colors;
    }

    @Override // v8.Function2
    public final Object invoke(Object obj, Object obj2) {
        int intValue = ((Integer) obj2).intValue();
        switch (this.kind) {
            case 0:
                return PagesKt.helpSupportTitleEntry(this.colors, (d2.o_2) obj, intValue);
            case 1:
                return RussianSitesSuggestionKt.DirectTitle(this.colors, (d2.o_2) obj, intValue);
            default:
                return RussianSitesSuggestionKt.BodyText(this.colors, (d2.o_2) obj, intValue);
        }
    }
}
