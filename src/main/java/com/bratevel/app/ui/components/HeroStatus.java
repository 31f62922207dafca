/*
 * Six hero status kinds; getEntries returns a single EnumEntries<HeroStatus> built once from values().
 */
package com.bratevel.app.ui.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HeroStatus {
    CHECK,
    CLOCK,
    CROSS,
    INFO,
    STAR,
    BOLT;

    private static final EnumEntries<HeroStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<HeroStatus> getEntries() {
        return ENTRIES;
    }
}
