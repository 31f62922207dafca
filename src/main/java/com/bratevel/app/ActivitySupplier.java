/*
 * Puts two MainActivity actions behind the zero-argument a_2 callback, and the constructor's index
 * decides which one invoke runs.
 */
package com.bratevel.app;

import v8.a_2;

public final /* synthetic */ class ActivitySupplier implements a_2 {
    public final /* synthetic */ int index;
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ ActivitySupplier(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override // v8.a_2
    public final Object invoke() {
        // Index 0 finishes the activity, and every other index shows the content after the intro.
        switch (this.index) {
            case 0:
                return MainActivity.finishActivity(this.activity);
            default:
                return MainActivity.showContentAfterIntro(this.activity);
        }
    }
}
