/*
 * Enumerates the pages the UI can show; getEntries returns a static field filled once from
 * values().
 */
package com.bratevel.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Page {
    HOME,
    MANUAL,
    QR,
    SETTINGS,
    HELP;

    public static EnumEntries<Page> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<Page> ENTRIES = EnumEntriesKt.enumEntries(values());
}
