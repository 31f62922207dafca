/*
 * Passes one captured i1_2 to one of ten actions in PagesKt, RootKt, SheetsKt and
 * WelcomeConsentKt, picked by kind. Every call receives the same state reference given at
 * construction, so repeated invocations act on that one object.
 */
package com.bratevel.app.ui.screens;

import d2.i1_2;

import v8.a_2;

/** Lambda group capturing a state; {@code kind} selects the target. */
public final class StateThunk implements a_2 {

    public final int kind;

    public final i1_2 state;

    public StateThunk(int i, i1_2 mutableState) {
        this.kind = i;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 8 have their own cases; 9 and every other value reach toggleFlag.
        switch (this.kind) {
            case 0:
                return PagesKt.helpExpandFaqAction(this.state);
            case 1:
                return PagesKt.helpCollapseFaqAction(this.state);
            case 2:
                return PagesKt.helpCloseSupportAction(this.state);
            case 3:
                return RootKt.enableFlag(this.state);
            case 4:
                return RootKt.clearSheetFlag(this.state);
            case 5:
                return RootKt.setSheetOpen(this.state);
            case 6:
                return RootKt.closeMenu(this.state);
            case 7:
                return SheetsKt.sheetHostContent(this.state);
            case 8:
                return SheetsKt.sheetContentLink(this.state);
            default:
                return WelcomeConsentKt.toggleFlag(this.state);
        }
    }
}
