/*
 * Binds a MainActivity and a boolean flag to a two-argument callback that receives a composer
 * (o_2) and an integer. Both are passed, with the flag, to one of two MainActivity composition
 * methods picked by index.
 */
package com.bratevel.app;

import d2.o_2;

import v8.p_2;

public final /* synthetic */ class ActivityBiFunction implements p_2 {
    public final /* synthetic */ int index;
    public final /* synthetic */ MainActivity activity;
    /**
     * Passed unchanged to whichever composition method runs, whatever the index.
     */
    public final /* synthetic */ boolean enabled;

    public /* synthetic */ ActivityBiFunction(MainActivity mainActivity, boolean z, int i) {
        this.index = i;
        this.activity = mainActivity;
        this.enabled = z;
    }

    @Override // v8.p_2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.index;
        MainActivity mainActivity = this.activity;
        o_2 composer = (o_2) obj;
        // Unboxed before the switch, so a null second argument throws for either index.
        int intValue = ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                return MainActivity.composeAppContent(mainActivity, this.enabled, composer, intValue);
            default:
                return MainActivity.composeRootScreen(mainActivity, this.enabled, composer, intValue);
        }
    }
}
