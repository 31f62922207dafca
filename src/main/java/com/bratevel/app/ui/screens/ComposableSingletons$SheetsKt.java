/*
 * Builds one l2.b_2 wrapper over ComposableSingletonLambda(5) in the static initializer, and the
 * getter returns that instance. The private body, reached through invokeSheetsGoogleIcon, draws
 * the google_g drawable via g_2.b with a modifier from d_2.h(q_2.a, 20). It does so only when S on
 * the composer returns true and calls V otherwise.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.R;

import ia.g_2;

import p2.q_2;

public final class ComposableSingletons$SheetsKt {
    public static final ComposableSingletons$SheetsKt INSTANCE = new ComposableSingletons$SheetsKt();
    private static v8.Function2 googleIconLambda;

    static {
        ComposableSingletonLambda composableSingletonLambda = new ComposableSingletonLambda(5);
        googleIconLambda = new l2.b_2(2005148310, composableSingletonLambda, false);
    }

    public static i8.Unit invokeSheetsGoogleIcon(d2.o_2 composeNode, int changed) {
        return lambda_2005148310$lambda$0(composeNode, changed);
    }

    private static final i8.Unit lambda_2005148310$lambda$0(d2.o_2 composeNode, int changed) {
        boolean alt = false;
        // changed 2 gives false; 0, 1 or 3 give true.
        if ((changed & 3) != 2) {
            alt = true;
        }
        d2.u_2 composerImpl = (d2.u_2) composeNode;
        if (composerImpl.S(changed & 1, alt)) {
            g_2.b(h3.c_2.w(composerImpl, R.drawable.google_g), null, androidx.compose.foundation.layout.d_2.h(q_2.a, 20), null, n3.j_2.b, 0.0f, null, composerImpl, 0x61b0, 0x68);
        } else {
            composerImpl.V();
        }
        return i8.Unit.INSTANCE;
    }

    public final v8.Function2 getLambda$2005148310$app_release() {
        return googleIconLambda;
    }
}
