package com.bratevel.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Enumerates the tones the UI can present, covering welcome, trial, connection phases, expiry,
 * error and offline; getEntries returns a field set once from values().
 */
public enum Tone {
    WELCOME,
    READY,
    TRIAL,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    EXPIRED,
    ERROR,
    OFFLINE;

    public static EnumEntries<Tone> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<Tone> ENTRIES = EnumEntriesKt.enumEntries(values());
}
