/*
 * Passes the captured AppViewModel and i1_2 to one of four RootKt or SheetsKt functions when
 * invoked with no arguments. Kind 0 calls openSettings and kind 1 calls openHelp. Kind 2 calls
 * sheetHostSubtitle, and 3 or any other value calls sheetContentLogin.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

import d2.i1_2;

import v8.a_2;

/** Lambda group capturing the view model and a state; {@code kind} selects the target. */
public final class ViewModelActionLambda implements a_2 {

    public final int kind;

    public final AppViewModel model;

    public final i1_2 state;

    public ViewModelActionLambda(AppViewModel appViewModel, i1_2 mutableState, int i) {
        this.kind = i;
        this.model = appViewModel;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return RootKt.openSettings(this.model, this.state);
            case 1:
                return RootKt.openHelp(this.model, this.state);
            case 2:
                return SheetsKt.sheetHostSubtitle(this.model, this.state);
            default:
                return SheetsKt.sheetContentLogin(this.model, this.state);
        }
    }
}
