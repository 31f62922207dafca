/*
 * Formats an optional expiry time, given in epoch milliseconds, as a day-and-month label. It uses
 * the system time zone and the locale from UiStrings.INSTANCE.locale().
 */
package com.bratevel.app.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class ExpiryLabel {
    public static final String untilDate(Long expiresAt) {
        String format;
        // A null timestamp gives an empty label; for example, 0 in a UTC zone with an English
        // locale gives "1 January".
        if (expiresAt == null) {
            return "";
        }
        try {
            format = DateTimeFormatter.ofPattern("d MMMM", UiStrings.INSTANCE.locale())
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(expiresAt.longValue()));
        } catch (Exception e) {
            format = "";
        }
        return format;
    }
}
