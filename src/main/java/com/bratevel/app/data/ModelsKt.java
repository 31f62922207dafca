/*
 * Holds the app-wide JSON instance. It is built once at class load from c_2.d with
 * IndexedFunction1 index 4, which routes to configureRumiJson to set the builder flags.
 */
package com.bratevel.app.data;

import e0.i_2;

import i8.x_2;

import u9.c_2;

public final class ModelsKt {
    private static final c_2 RumiJson = i_2.a(c_2.d, new IndexedFunction1(4));

    // Builder flags for the app-wide Json instance
    private static final x_2 RumiJson$lambda$0(u9.i_2 Json) {
        Json.c = true;
        Json.d = true;
        Json.b = false;
        Json.e = true;
        return x_2.a;
    }

    public static x_2 configureRumiJson(u9.i_2 builder) {
        return RumiJson$lambda$0(builder);
    }

    public static final c_2 getRumiJson() {
        return RumiJson;
    }
}
