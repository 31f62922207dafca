/*
 * Six hero status kinds; getEntries returns a single p8.a_2 built once from values().
 */
package com.bratevel.app.ui.components;

public enum HeroStatus {
    CHECK,
    CLOCK,
    CROSS,
    INFO,
    STAR,
    BOLT;

    private static final p8.a_2 $ENTRIES = w.c_2.p(values());

    public static p8.a_2 getEntries() {
        return $ENTRIES;
    }
}
