/*
 * Besides the four constants, the type offers getEntries, which returns a static field set once at
 * class initialization from values(), so its order follows declaration order.
 */
package com.bratevel.app.ui;

import w.c_2;

/**
 * QR scanner permission and scan state.
 */
public enum QrState {
    PERMISSION,
    SCANNING,
    DENIED,
    INVALID;

    public static p8.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final p8.a_2 $ENTRIES = c_2.p(values());
}
