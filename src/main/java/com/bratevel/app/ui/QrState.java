/*
 * Besides the four constants, the type offers getEntries, which returns a static field set once at
 * class initialization from values(), so its order follows declaration order.
 */
package com.bratevel.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * QR scanner permission and scan state.
 */
public enum QrState {
    PERMISSION,
    SCANNING,
    DENIED,
    INVALID;

    public static EnumEntries<QrState> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<QrState> ENTRIES = EnumEntriesKt.enumEntries(values());
}
