/*
 * Exposes postMessage to WebView page script and hands each non-null message string to the
 * captured callback.
 */
package com.bratevel.app.ui.screens;

import android.webkit.JavascriptInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class OrbitBridge {
    private final Function1<String, Unit> post;

    public OrbitBridge(Function1<String, Unit> post) {
        post.getClass();
        this.post = post;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        message.getClass();
        this.post.invoke(message);
    }
}
