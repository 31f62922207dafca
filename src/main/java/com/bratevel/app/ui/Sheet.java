package com.bratevel.app.ui;

import w.c_2;

/**
 * Names every sheet the UI can open, one constant each, down to device management. getEntries
 * returns a static field filled once from values() when the class initializes, so the entries keep
 * declaration order.
 */
public enum Sheet {
    INTERNATIONAL,
    PLANS,
    WAYS,
    LOGIN,
    EMAIL,
    TELEGRAM,
    PERMISSION,
    COUNTRIES,
    REMOVE,
    KEY,
    BYPASS,
    ANDROID,
    APPS,
    SITES,
    PRIVACY,
    REFERRAL,
    CONSENT,
    DEVICES,
    ADD_DEVICE;

    public static p8.a_2 getEntries() {
        return $ENTRIES;
    }

    private static final p8.a_2 $ENTRIES = c_2.p(values());
}
