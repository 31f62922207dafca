/*
 * Forwards each frame delivered to c into ScannerKt.onBarcodeAnalyzed, together with the analyzer,
 * flag, context and callback captured at construction.
 */
package com.bratevel.app.ui;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import v8.l_2;

import w.c0_2;
import w.g1_2;

public final class ScannerConsumer implements c0_2 {
    public final i7.f_2 analyzer;
    /**
     * The same AtomicBoolean instance goes with every frame, so a value set on it during one call
     * is seen by later frames.
     */
    public final AtomicBoolean handled;
    public final Context appContext;
    public final l_2 callback;

    public ScannerConsumer(i7.f_2 analyzer, AtomicBoolean handled, Context context, l_2 callback) {
        this.analyzer = analyzer;
        this.handled = handled;
        this.appContext = context;
        this.callback = callback;
    }

    @Override
    public final void c(g1_2 frame) {
        ScannerKt.onBarcodeAnalyzed(this.analyzer, this.handled, this.appContext, this.callback, frame);
    }
}
