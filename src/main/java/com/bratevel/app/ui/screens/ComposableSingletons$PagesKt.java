/*
 * Creates two three-argument l2.b_2 wrappers once, over SingletonsDispatchLambda kinds 1 and 2,
 * and the getters return the same instances each time. SingletonsDispatchLambda sends kind 1 to
 * invokePagesOpenTelegram and any other kind to invokePagesCancel, and both call the private
 * bodies here. Each body null-checks its dialog argument, then renders one fixed label through
 * LocalizedText_IbK3jfQ when S on the composer returns true, and calls V otherwise.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.components.LocalizedTextKt;

import f1.w0_2;

import v8.Function3;

public final class ComposableSingletons$PagesKt {
    public static final ComposableSingletons$PagesKt INSTANCE = new ComposableSingletons$PagesKt();
    private static Function3 openTelegramLambda;
    private static Function3 cancelLambda;

    static {
        SingletonsDispatchLambda openTelegramDispatch = new SingletonsDispatchLambda(1);
        openTelegramLambda = new l2.b_2(-1850150262, openTelegramDispatch, false);
        cancelLambda = new l2.b_2(-1378793912, new SingletonsDispatchLambda(2), false);
    }

    public static i8.Unit invokePagesCancel(w0_2 dialog, d2.o_2 composeNode, int changed) {
        return lambda__1378793912$lambda$0(dialog, composeNode, changed);
    }

    public static i8.Unit invokePagesOpenTelegram(w0_2 dialog, d2.o_2 composeNode, int changed) {
        return lambda__1850150262$lambda$0(dialog, composeNode, changed);
    }

    private static final i8.Unit lambda__1378793912$lambda$0(w0_2 dialog, d2.o_2 composeNode, int changed) {
        // A null dialog throws NullPointerException before any text is emitted.
        dialog.getClass();
        boolean alt = false;
        // alt is false only when bit 0 is clear and bit 4 is set, for example changed 16; changed
        // 0, 1 or 17 give true.
        if ((changed & 17) != 16) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        if (composerImpl.S(changed & 1, alt)) {
            LocalizedTextKt.LocalizedText_IbK3jfQ("Отмена", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, false, composerImpl, 6, 0, 262142);
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    private static final i8.Unit lambda__1850150262$lambda$0(w0_2 dialog, d2.o_2 composeNode, int changed) {
        dialog.getClass();
        boolean alt = false;
        if ((changed & 17) != 16) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        if (composerImpl.S(changed & 1, alt)) {
            // Uses the same argument list as the cancel body apart from the label, so a change to
            // the shared arguments belongs in both.
            LocalizedTextKt.LocalizedText_IbK3jfQ("Открыть Telegram", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, false, composerImpl, 6, 0, 262142);
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    public final Function3 getLambda$_1378793912$app_release() {
        return cancelLambda;
    }

    public final Function3 getLambda$_1850150262$app_release() {
        return openTelegramLambda;
    }
}
