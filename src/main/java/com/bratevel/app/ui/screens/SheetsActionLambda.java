/*
 * Wraps a captured Function0. Invoking it calls SheetsKt.sheetHostDismissAction(source) for kind 0
 * and SheetsKt.invokeAction(source) for any other kind.
 */
package com.bratevel.app.ui.screens;

public final class SheetsActionLambda implements v8.Function0 {

    public final int kind;

    public final v8.Function0 source;

    public SheetsActionLambda(v8.Function0 action, int kind) {
        this.kind = kind;
        this.source = action;
    }

    @Override // v8.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SheetsKt.sheetHostDismissAction(this.source);
            default:
                return SheetsKt.invokeAction(this.source);
        }
    }
}
