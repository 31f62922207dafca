/*
 * Lists the reasons a Telegram login can fail. getEntries returns the entries built once from
 * values(), in declaration order.
 */
package com.bratevel.app.data;

import p8.a_2;

import w.c_2;

public enum TelegramLoginFailure {
    DISABLED,
    CONFIGURATION,
    STORAGE,
    NO_PENDING,
    EXPIRED,
    CALLBACK,
    STATE_MISMATCH,
    IDENTITY_CHANGED,
    ALREADY_CLAIMED,
    CANCELLED,
    PROVIDER_REJECTED,
    NETWORK,
    RESPONSE,
    TOKEN;

    private static final a_2 $ENTRIES = c_2.p(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
