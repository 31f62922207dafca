/*
 * Enumerates the connection states the UI tracks, from idle through the connecting and
 * disconnecting phases to error, offline and denied; getEntries returns a field filled once from
 * values().
 */
package com.bratevel.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Connection {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    ERROR,
    OFFLINE,
    DENIED;

    public static EnumEntries<Connection> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<Connection> ENTRIES = EnumEntriesKt.enumEntries(values());
}
