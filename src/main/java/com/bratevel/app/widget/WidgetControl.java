/*
 * Output of WidgetPolicy.control; getEntries returns $ENTRIES, built once from values() when the
 * enum loads.
 */
package com.bratevel.app.widget;

import p8.a_2;

import w.c_2;

/**
 * The primary control a widget shows.
 */
public enum WidgetControl {
    CONNECT,
    DISCONNECT,
    OPEN,
    NONE;

    private static final a_2 $ENTRIES = c_2.p(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
