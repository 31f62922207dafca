/*
 * Two-argument composable callback that calls one of three screen functions with the captured
 * arguments, a composer and an Integer change value. Case 0 calls IntroKt.showSpaceIntro, case 1
 * calls LunarOrbitKt.LunarOrbit$lambda$7, and any other caseId calls SheetsKt.emailSignInCard.
 * changed and defaults are passed through unchanged.
 */
package com.bratevel.app.ui.components;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;
import com.bratevel.app.ui.screens.SheetsKt;

public final class ScreenBinaryLambda implements v8.p_2 {
    public final int caseId;
    public final Object first;
    public final Object second;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final int changed;
    public final int defaults;

    /**
     * Used for cases 0 and 1. second holds a v8.a_2 action for case 0 and a Long for case 1, and
     * caseId decides which cast invoke applies.
     */
    public ScreenBinaryLambda(boolean firstFlag, p2.t_2 modifier, boolean secondFlag, Object second, int changed, int defaults, int caseId) {
        this.caseId = caseId;
        this.firstFlag = firstFlag;
        this.first = modifier;
        this.secondFlag = secondFlag;
        this.second = second;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedArg) {
        switch (this.caseId) {
            case 0: {
                p2.t_2 modifier = (p2.t_2) this.first;
                v8.a_2 action = (v8.a_2) this.second;
                // changedArg must be a non-null Integer, because unboxing null throws
                // NullPointerException.
                int intValue = (Integer) changedArg;
                return IntroKt.showSpaceIntro(this.firstFlag, modifier, this.secondFlag, action, this.changed, this.defaults, (d2.o_2) composer, intValue);
            }
            case 1: {
                p2.t_2 modifier = (p2.t_2) this.first;
                Long time = (Long) this.second;
                int intValue = (Integer) changedArg;
                return LunarOrbitKt.LunarOrbit$lambda$7(this.firstFlag, modifier, this.secondFlag, time, this.changed, this.defaults, (d2.o_2) composer, intValue);
            }
            default: {
                UiState uiState = (UiState) this.first;
                AppViewModel appViewModel = (AppViewModel) this.second;
                int intValue = (Integer) changedArg;
                return SheetsKt.emailSignInCard(uiState, appViewModel, this.firstFlag, this.secondFlag, this.changed, this.defaults, (d2.o_2) composer, intValue);
            }
        }
    }

    /**
     * Fixes caseId at 2, so invoke reaches the default branch and reads first and second as
     * UiState and AppViewModel.
     */
    public ScreenBinaryLambda(UiState uiState, AppViewModel appViewModel, boolean firstFlag, boolean secondFlag, int changed, int defaults) {
        this.caseId = 2;
        this.first = uiState;
        this.second = appViewModel;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.changed = changed;
        this.defaults = defaults;
    }
}
