/*
 * Passes the captured l_2 callback to one of three click handlers in RussianSitesSuggestionKt:
 * onDisableClick for kind 0, onEnableClick for kind 1 and onLeaveOffClick for any other value. The
 * same reference is used on every call.
 */
package com.bratevel.app.ui.screens;

import v8.a_2;
import v8.l_2;

/** Lambda group capturing a callback; {@code kind} selects the target. */
public final class RussianSitesThunk implements a_2 {

    public final int kind;

    public final l_2 callback;

    public RussianSitesThunk(l_2 callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return RussianSitesSuggestionKt.onDisableClick(this.callback);
            case 1:
                return RussianSitesSuggestionKt.onEnableClick(this.callback);
            default:
                return RussianSitesSuggestionKt.onLeaveOffClick(this.callback);
        }
    }
}
