/*
 * Formats an optional expiry time, given in epoch milliseconds, as a day-and-month label. It uses
 * the system time zone and the locale from UiStrings.INSTANCE.locale().
 */
package com.bratevel.app.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class AppViewModelKt {
    public static final String untilDate(Long expiresAt) {
        String format;
        // A null timestamp gives an empty label; for example, 0 in a UTC zone with an English
        // locale gives "1 January".
        if (expiresAt == null) {
            return "";
        }
        try {
            DateTimeFormatter ofPattern = DateTimeFormatter.ofPattern("d MMMM", UiStrings.INSTANCE.locale());
            ZoneId systemDefault = ZoneId.systemDefault();
            Instant ofEpochMilli = Instant.ofEpochMilli(expiresAt.longValue());
            format = ofPattern.withZone(systemDefault).format(ofEpochMilli);
        } catch (Exception e) {
            format = "";
        }
        return format;
    }
}
