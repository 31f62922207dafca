/*
 * Enumerates the pages the UI can show; getEntries returns a static field filled once from
 * values().
 */
package com.bratevel.app.ui;

import w.c_2;

public enum Page {
    HOME,
    MANUAL,
    QR,
    SETTINGS,
    HELP;

    public static p8.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final p8.a_2 $ENTRIES = c_2.p(values());
}
