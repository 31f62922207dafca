/*
 * Output of WidgetPolicy.control; getEntries returns ENTRIES, built once from values() when the
 * enum loads.
 */
package com.bratevel.app.widget;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The primary control a widget shows.
 */
public enum WidgetControl {
    CONNECT,
    DISCONNECT,
    OPEN,
    NONE;

    private static final EnumEntries<WidgetControl> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<WidgetControl> getEntries() {
        return ENTRIES;
    }
}
