/*
 * Unboxes the Integer argument and passes it, the Composer, the captured callback and the colors to
 * EnableOption for kind 0 or LeaveOffOption for every other kind.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.theme.RumiColors;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Lambda group capturing a callback and colors; {@code kind} selects the target. */
public final class RussianSitesBlock implements Function2 {

    public final int kind;

    public final Function1 callback;

    public final RumiColors colors;

    public RussianSitesBlock(Function1 callback, RumiColors colors, int i) {
        this.kind = i;
        this.callback = callback;
        this.colors = colors;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Both casts run before the switch. A wrong argument type therefore fails before any
        // target is chosen, whatever the kind.
        int i = this.kind;
        Composer composer = (Composer) obj;
        int intValue = ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                RussianSitesSuggestionKt.EnableOption(this.callback, this.colors, composer, intValue);
                break;
            default:
                RussianSitesSuggestionKt.LeaveOffOption(this.callback, this.colors, composer, intValue);
        }
        return Unit.INSTANCE;
    }
}
