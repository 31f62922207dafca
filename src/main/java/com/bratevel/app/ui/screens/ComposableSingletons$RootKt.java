/*
 * Keeps two two-argument l2.b_2 wrappers, over ComposableSingletonLambda kinds 3 and 4, built once
 * when the class loads and returned unchanged by the getters. The public invokeRootSupport and
 * invokeRootSettings forward to private bodies. Each body emits one fixed label through
 * LocalizedText_IbK3jfQ when S on the composer returns true, and calls V otherwise.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.components.LocalizedTextKt;

public final class ComposableSingletons$RootKt {
    public static final ComposableSingletons$RootKt INSTANCE = new ComposableSingletons$RootKt();
    private static v8.Function2 settingsLambda;
    private static v8.Function2 supportLambda;

    static {
        ComposableSingletonLambda composableSingletonLambda = new ComposableSingletonLambda(3);
        settingsLambda = new l2.b_2(-1391476550, composableSingletonLambda, false);
        supportLambda = new l2.b_2(259477105, new ComposableSingletonLambda(4), false);
    }

    public static i8.Unit invokeRootSupport(d2.o_2 composeNode, int changed) {
        return lambda_259477105$lambda$0(composeNode, changed);
    }

    public static i8.Unit invokeRootSettings(d2.o_2 composeNode, int changed) {
        return lambda__1391476550$lambda$0(composeNode, changed);
    }

    private static final i8.Unit lambda_259477105$lambda$0(d2.o_2 composeNode, int changed) {
        boolean alt = false;
        // alt is true unless changed & 3 equals 2: changed 6 gives 2 and so false, while changed 7
        // gives 3 and so true.
        if ((changed & 3) != 2) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        if (composerImpl.S(changed & 1, alt)) {
            LocalizedTextKt.LocalizedText_IbK3jfQ("Поддержка", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, false, composerImpl, 6, 0, 262142);
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    private static final i8.Unit lambda__1391476550$lambda$0(d2.o_2 composeNode, int changed) {
        boolean alt = false;
        if ((changed & 3) != 2) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        // Same shape and arguments as the support body; only the label differs.
        if (composerImpl.S(changed & 1, alt)) {
            LocalizedTextKt.LocalizedText_IbK3jfQ("Настройки", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, false, composerImpl, 6, 0, 262142);
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    public final v8.Function2 getLambda$_1391476550$app_release() {
        return settingsLambda;
    }

    public final v8.Function2 getLambda$259477105$app_release() {
        return supportLambda;
    }
}
