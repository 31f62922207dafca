/*
 * Passes the captured callback to one of three click handlers in RussianSitesSuggestionKt:
 * onDisableClick for kind 0, onEnableClick for kind 1 and onLeaveOffClick for any other value. The
 * same reference is used on every call.
 */
package com.bratevel.app.ui.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Lambda group capturing a callback; {@code kind} selects the target. */
public final class RussianSitesThunk implements Function0 {

    public final int kind;

    public final Function1 callback;

    public RussianSitesThunk(Function1 callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                RussianSitesSuggestionKt.onDisableClick(this.callback);
                break;
            case 1:
                RussianSitesSuggestionKt.onEnableClick(this.callback);
                break;
            default:
                RussianSitesSuggestionKt.onLeaveOffClick(this.callback);
        }
        return Unit.INSTANCE;
    }
}
