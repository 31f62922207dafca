package com.bratevel.app.ui;

import w.c_2;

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

    public static p8.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final p8.a_2 $ENTRIES = c_2.p(values());
}
