/*
 * Creates two composable wrappers once in the static initializer: a three-argument one over
 * SingletonsDispatchLambda(0) and a two-argument one over ComposableSingletonLambda(2). The
 * getters always return those same instances. SingletonsDispatchLambda kind 0 calls
 * invokeNightOrbitTitle, which leads to the first private body. Each body emits one fixed Russian
 * label through b2_2.b when S on the composer returns true, and calls V otherwise.
 */
package com.bratevel.app.ui.screens;

import f1.w0_2;

import v8.Function3;

import compose.content.b2_2;

public final class ComposableSingletons$NightOrbitIconsKt {
    public static final ComposableSingletons$NightOrbitIconsKt INSTANCE = new ComposableSingletons$NightOrbitIconsKt();
    private static v8.Function2 nightOrbitIconLambda;
    private static Function3 nightOrbitTitleLambda;

    static {
        SingletonsDispatchLambda singletonsDispatchLambda = new SingletonsDispatchLambda(0);
        nightOrbitTitleLambda = new l2.b_2(1677396153, singletonsDispatchLambda, false);
        nightOrbitIconLambda = new l2.b_2(-1385273902, new ComposableSingletonLambda(2), false);
    }

    public static i8.Unit invokeNightOrbitTitle(w0_2 scope, d2.o_2 composeNode, int changed) {
        return lambda_1677396153$lambda$0(scope, composeNode, changed);
    }

    public static i8.Unit invokeNightOrbitIcon(d2.o_2 composeNode, int changed) {
        return lambda__1385273902$lambda$0(composeNode, changed);
    }

    private static final i8.Unit lambda_1677396153$lambda$0(w0_2 scope, d2.o_2 composeNode, int changed) {
        // A null scope throws NullPointerException here, before the composer is touched.
        scope.getClass();
        boolean alt = false;
        // With the extra scope argument the test uses bits 0 and 4: changed 16 gives false, while
        // 17 or 0 give true.
        if ((changed & 17) != 16) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        if (composerImpl.S(changed & 1, alt)) {
            b2_2.b("Готово", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 6, 0, 262142);
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    private static final i8.Unit lambda__1385273902$lambda$0(d2.o_2 composeNode, int changed) {
        boolean alt = false;
        // Without a scope only the two low bits count: changed 2 gives false, and 3 gives true.
        if ((changed & 3) != 2) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        if (composerImpl.S(changed & 1, alt)) {
            // The trailing arguments match the title body exactly; the two bodies differ only in
            // the label string.
            b2_2.b("Иконка приложения", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composerImpl, 6, 0, 262142);
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    public final v8.Function2 getLambda$_1385273902$app_release() {
        return nightOrbitIconLambda;
    }

    public final Function3 getLambda$1677396153$app_release() {
        return nightOrbitTitleLambda;
    }
}
