/*
 * Extracts bypass-traffic quota figures from a server text that may be plain or prefixed with
 * "base64:". parse first decodes the text, then tries three patterns in turn: used-of-total
 * gigabytes, gigabytes left, and package used up. It returns a pair of numbers, or null when
 * nothing usable is found.
 */
package com.bratevel.app.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kotlin.Pair;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class BypassAnnounce {
    public static final BypassAnnounce INSTANCE = new BypassAnnounce();
    /**
     * Captures used and total gigabytes, and each number may use a dot or a comma as the decimal
     * separator.
     */
    private static final Regex USED_OF_TOTAL = new Regex("Трафик обхода белых списков:\\s*([0-9]+(?:[.,][0-9]+)?)\\s*из\\s*([0-9]+(?:[.,][0-9]+)?)\\s*ГБ");
    /**
     * The words after "Обход" are optional, so the shorter "Обход: осталось 3 ГБ" form also
     * matches.
     */
    private static final Regex LEFT = new Regex("Обход(?: белых списков)?:\\s*осталось\\s*([0-9]+(?:[.,][0-9]+)?)\\s*ГБ");
    private static final Regex EXHAUSTED = new Regex("Обход(?: белых списков)?:\\s*пакет закончился");

    private BypassAnnounce() {
    }

    private static final Double parseNumber(String str) {
        Double value;
        // Commas become dots, so that "1,5" parses as 1.5.
        String normalized = str.replace(',', '.');
        try {
            value = StringsKt.toDoubleOrNull(normalized) != null ? Double.valueOf(Double.parseDouble(normalized)) : null;
        } catch (NumberFormatException unused) {
            value = null;
        }
        if (value == null) {
            return value;
        }
        double doubleValue = value.doubleValue();
        // Rejects negatives and infinity, and NaN fails too because any comparison with NaN is
        // false.
        if (Math.abs(doubleValue) <= Double.MAX_VALUE && doubleValue >= 0.0d) {
            return value;
        }
        return null;
    }

    public final String decode(String str) {
        String trimmed;
        if (str == null || StringsKt.isBlank(str)) {
            return null;
        }
        if (!StringsKt.startsWith(str, "base64:", false)) {
            // Text without the prefix is returned as it is and is not decoded.
            return str;
        }
        try {
            String payload = StringsKt.removePrefix(str, "base64:");
            trimmed = StringsKt.trim((CharSequence) payload).toString();
            // Malformed base64 throws, and the catch turns that into null, so parse then returns
            // null.
            return new String(Base64.getDecoder().decode(trimmed), StandardCharsets.UTF_8);
        } catch (Exception unused) {
            return null;
        }
    }

    public final Pair<Double, Double> parse(String str) {
        String text = decode(str);
        if (text != null) {
            MatchResult match = USED_OF_TOTAL.find(text, 0);
            // Once the used/total pattern matches, the other two patterns are not tried. If either
            // number then fails to parse, the result is null.
            if (match != null) {
                Double used = parseNumber(match.getGroupValues().get(1));
                if (used != null) {
                    Double total = parseNumber(match.getGroupValues().get(2));
                    if (total != null) {
                        return new Pair<>(used, total);
                    }
                }
            } else {
                MatchResult leftMatch = LEFT.find(text, 0);
                if (leftMatch != null) {
                    Double left = parseNumber(leftMatch.getGroupValues().get(1));
                    if (left != null) {
                        // Only the remaining amount is known, so the second slot is null. For
                        // example, "Обход: осталось 2,5 ГБ" gives (2.5, null).
                        return new Pair<>(left, null);
                    }
                } else if (EXHAUSTED.containsMatchIn(text)) {
                    // A used-up package is reported as zero left with no total.
                    return new Pair<>(Double.valueOf(0.0d), null);
                }
            }
        }
        return null;
    }
}
