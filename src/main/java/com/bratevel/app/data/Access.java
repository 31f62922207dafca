/*
 * Lists the subscription access states and keeps them as an entries collection built once from
 * values().
 */
package com.bratevel.app.data;

import p8.a_2;

import w.c_2;

public enum Access {
    NONE,
    ACTIVE,
    TRIAL,
    TRIAL_EXPIRED,
    EXPIRED;

    public static a_2 getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ a_2 $ENTRIES = c_2.p(values());
}
