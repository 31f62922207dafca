/*
 * Builds a single l2.b_2 wrapper around ComposableSingletonLambda(1) in the static initializer,
 * and the getter returns that same instance to every caller. The private body emits f1.d_2.b with
 * a layout modifier built from q_2.a when S on the composer returns true, and calls V otherwise.
 */
package com.bratevel.app.ui.screens;

import p2.q_2;

public final class ComposableSingletons$HomeKt {
    public static final ComposableSingletons$HomeKt INSTANCE = new ComposableSingletons$HomeKt();
    private static v8.Function2 homeLambda;

    static {
        ComposableSingletonLambda composableSingletonLambda = new ComposableSingletonLambda(1);
        homeLambda = new l2.b_2(-1560986383, composableSingletonLambda, false);
    }

    public static i8.Unit invokeHomeLambda(d2.o_2 composeNode, int changed) {
        return lambda__1560986383$lambda$0(composeNode, changed);
    }

    private static final i8.Unit lambda__1560986383$lambda$0(d2.o_2 composeNode, int changed) {
        boolean alt = false;
        // alt is true unless the two low bits of changed equal 2, so changed 2 gives false while 0
        // or 3 give true.
        if ((changed & 3) != 2) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        if (composerImpl.S(changed & 1, alt)) {
            f1.d_2.b(composerImpl, androidx.compose.foundation.layout.d_2.c(q_2.a, 0));
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    public final v8.Function2 getLambda$_1560986383$app_release() {
        return homeLambda;
    }
}
