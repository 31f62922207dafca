/*
 * Extracts bypass-traffic quota figures from a server text that may be plain or prefixed with
 * "base64:". parse first decodes the text, then tries three patterns in turn: used-of-total
 * gigabytes, gigabytes left, and package used up. It returns a pair of numbers, or null when
 * nothing usable is found.
 */
package com.bratevel.app.data;

import d9.j_2;
import d9.l_2;
import d9.n_2;
import d9.t_2;
import d9.u_2;

import e0.i_2;

import i8.h_2;

import java.util.Base64;
import java.util.regex.Matcher;

public final class BypassAnnounce {
    public static final BypassAnnounce INSTANCE = new BypassAnnounce();
    /**
     * Captures used and total gigabytes, and each number may use a dot or a comma as the decimal
     * separator.
     */
    private static final l_2 RX = new l_2("Трафик обхода белых списков:\\s*([0-9]+(?:[.,][0-9]+)?)\\s*из\\s*([0-9]+(?:[.,][0-9]+)?)\\s*ГБ");
    /**
     * The words after "Обход" are optional, so the shorter "Обход: осталось 3 ГБ" form also
     * matches.
     */
    private static final l_2 LEFT = new l_2("Обход(?: белых списков)?:\\s*осталось\\s*([0-9]+(?:[.,][0-9]+)?)\\s*ГБ");
    private static final l_2 EXHAUSTED = new l_2("Обход(?: белых списков)?:\\s*пакет закончился");

    private BypassAnnounce() {
    }

    private static final Double parseNumber(String str) {
        Double value;
        // Commas become dots, so that "1,5" parses as 1.5.
        String normalized = u_2.X(str, ',', '.');
        try {
            value = t_2.S(normalized) ? Double.valueOf(Double.parseDouble(normalized)) : null;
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
        if (str == null || n_2.k0(str)) {
            return null;
        }
        if (!u_2.a0(str, "base64:", false)) {
            // Text without the prefix is returned as it is and is not decoded.
            return str;
        }
        try {
            String payload = n_2.q0(str, "base64:");
            trimmed = n_2.A0(payload).toString();
            // Malformed base64 throws, and the catch turns that into null, so parse then returns
            // null.
            return new String(Base64.getDecoder().decode(trimmed), d9.a_2.a);
        } catch (Exception unused) {
            return null;
        }
    }

    public final h_2 parse(String str) {
        String text = decode(str);
        if (text != null) {
            Matcher matcher = RX.x.matcher(text);
            j_2 match = i_2.c(matcher, 0, text);
            // Once the used/total pattern matches, the other two patterns are not tried. If either
            // number then fails to parse, the result is null.
            if (match != null) {
                Double used = parseNumber((String) ((d9.h_2) match.a()).get(1));
                if (used != null) {
                    Double total = parseNumber((String) ((d9.h_2) match.a()).get(2));
                    if (total != null) {
                        return new h_2(used, total);
                    }
                }
            } else {
                Matcher leftMatcher = LEFT.x.matcher(text);
                j_2 leftMatch = i_2.c(leftMatcher, 0, text);
                if (leftMatch != null) {
                    Double left = parseNumber((String) ((d9.h_2) leftMatch.a()).get(1));
                    if (left != null) {
                        // Only the remaining amount is known, so the second slot is null. For
                        // example, "Обход: осталось 2,5 ГБ" gives (2.5, null).
                        return new h_2(left, null);
                    }
                } else if (EXHAUSTED.x.matcher(text).find()) {
                    // A used-up package is reported as zero left with no total.
                    return new h_2(Double.valueOf(0.0d), null);
                }
            }
        }
        return null;
    }
}
