/*
 * Unboxes the Integer argument and passes it, the o_2, the captured callback and the colors to
 * EnableOption for kind 0 or LeaveOffOption for every other kind.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.theme.RumiColors;

import d2.o_2;

import v8.l_2;
import v8.p_2;

/** Lambda group capturing a callback and colors; {@code kind} selects the target. */
public final class RussianSitesBlock implements p_2 {

    public final int kind;

    public final l_2 callback;

    public final RumiColors colors;

    public RussianSitesBlock(l_2 callback, RumiColors colors, int i) {
        this.kind = i;
        this.callback = callback;
        this.colors = colors;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both casts run before the switch. A wrong argument type therefore fails before any
        // target is chosen, whatever the kind.
        int i = this.kind;
        o_2 composer = (o_2) obj;
        int intValue = ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                return RussianSitesSuggestionKt.EnableOption(this.callback, this.colors, composer, intValue);
            default:
                return RussianSitesSuggestionKt.LeaveOffOption(this.callback, this.colors, composer, intValue);
        }
    }
}
