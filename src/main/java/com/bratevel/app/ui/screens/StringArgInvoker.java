/*
 * Passes a captured string and the single x_2 argument to one of three RootKt or SheetsKt
 * description and label builders, chosen by kind.
 */
package com.bratevel.app.ui.screens;

import v8.l_2;

import x3.x_2;

/** Lambda group capturing a string; {@code kind} selects the target. */
public final class StringArgInvoker implements l_2 {

    public final int kind;

    public final String text;

    public StringArgInvoker(String str, int i) {
        this.kind = i;
        this.text = str;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 and 1 each have their own target, and 2 or any other value goes to
        // searchFieldLabel.
        switch (this.kind) {
            case 0:
                return RootKt.setIconButtonDescription(this.text, (x_2) obj);
            case 1:
                return SheetsKt.loginInputHint(this.text, (x_2) obj);
            default:
                return SheetsKt.searchFieldLabel(this.text, (x_2) obj);
        }
    }
}
