/*
 * Exposes postMessage to WebView page script and hands each non-null message string to the
 * captured callback.
 */
package com.bratevel.app.ui.screens;

import android.webkit.JavascriptInterface;

import v8.Function1;

final class OrbitBridge {
    private final Function1 post;

    public OrbitBridge(Function1 post) {
        post.getClass();
        this.post = post;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        message.getClass();
        this.post.invoke(message);
    }
}
