/*
 * Lists the connection lifecycle phases as plain constants with no data; `getEntries` returns them
 * in declaration order.
 */
package com.bratevel.app.vpn;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum VpnPhase {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    ERROR,
    OFFLINE,
    DENIED;

    private static final EnumEntries<VpnPhase> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<VpnPhase> getEntries() {
        return ENTRIES;
    }
}
