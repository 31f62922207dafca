/*
 * Lists the reasons a Telegram login can fail. getEntries returns the entries built once from
 * values(), in declaration order.
 */
package com.bratevel.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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

    private static final EnumEntries<TelegramLoginFailure> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TelegramLoginFailure> getEntries() {
        return ENTRIES;
    }
}
