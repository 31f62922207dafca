/*
 * Sends a single-argument callback (c_2.a) to one of three MainActivity result handlers, chosen by
 * the index fixed at construction. The incoming Object is cast to the type that handler expects.
 */
package com.bratevel.app;

import e.b_2;
import e.c_2;

import m.a_2;

public final /* synthetic */ class ActivityConsumer implements c_2 {
    public final /* synthetic */ int index;
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ ActivityConsumer(MainActivity mainActivity, int i) {
        this.index = i;
        this.activity = mainActivity;
    }

    @Override // e.c_2
    public final void a(Object obj) {
        switch (this.index) {
            case 0:
                MainActivity.onTelegramAuthResult(this.activity, (b_2) obj);
                return;
            case 1:
                // The cast and unboxing throw if the result is not a non-null Boolean.
                boolean booleanValue = ((Boolean) obj).booleanValue();
                MainActivity.onPermissionResult(this.activity, booleanValue);
                return;
            // Any index other than 0 or 1 treats the result as an m.a_2 launcher result.
            default:
                MainActivity.onLauncherResult(this.activity, (a_2) obj);
                return;
        }
    }
}
