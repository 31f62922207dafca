/*
 * Lists the subscription access states and keeps them as an entries collection built once from
 * values().
 */
package com.bratevel.app.data;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Access {
    NONE,
    ACTIVE,
    TRIAL,
    TRIAL_EXPIRED,
    EXPIRED;

    public static EnumEntries<Access> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<Access> ENTRIES = EnumEntriesKt.enumEntries(values());
}
