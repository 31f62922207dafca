/*
 * Lists the connection lifecycle phases as plain constants with no data; `getEntries` returns them
 * in declaration order.
 */
package com.bratevel.app.vpn;

import enums.EnumEntries;

import entries.EnumEntriesFactory;

public enum VpnPhase {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTING,
    ERROR,
    OFFLINE,
    DENIED;

    private static final EnumEntries<VpnPhase> $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries<VpnPhase> getEntries() {
        return $ENTRIES;
    }
}
