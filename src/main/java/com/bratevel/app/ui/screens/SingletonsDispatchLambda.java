/*
 * Passed as the body to the three-argument l2.b_2 wrappers in the singleton classes. It unboxes
 * the third argument as the mask and calls invokeNightOrbitTitle for kind 0,
 * invokePagesOpenTelegram for 1, and invokePagesCancel for any other kind.
 */
package com.bratevel.app.ui.screens;

import f1.w0_2;

import v8.Function3;

public final class SingletonsDispatchLambda implements Function3 {
    public final int kind;

    public SingletonsDispatchLambda(int kind) {
        this.kind = kind;
    }

    @Override // v8.Function3
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Unboxing happens first, so a null third argument fails for every kind.
        int intValue = ((Integer) obj3).intValue();
        switch (this.kind) {
            case 0:
                return ComposableSingletons$NightOrbitIconsKt.invokeNightOrbitTitle((w0_2) obj, (d2.o_2) obj2, intValue);
            case 1:
                return ComposableSingletons$PagesKt.invokePagesOpenTelegram((w0_2) obj, (d2.o_2) obj2, intValue);
            default:
                return ComposableSingletons$PagesKt.invokePagesCancel((w0_2) obj, (d2.o_2) obj2, intValue);
        }
    }
}
