/*
 * Enumerates the connection states the UI tracks, from idle through the connecting and
 * disconnecting phases to error, offline and denied; getEntries returns a field filled once from
 * values().
 */
package com.bratevel.app.ui;

import w.c_2;

public enum Connection {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    ERROR,
    OFFLINE,
    DENIED;

    public static p8.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final p8.a_2 $ENTRIES = c_2.p(values());
}
