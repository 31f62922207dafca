package com.bratevel.app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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

    public static EnumEntries<Sheet> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<Sheet> ENTRIES = EnumEntriesKt.enumEntries(values());
}
