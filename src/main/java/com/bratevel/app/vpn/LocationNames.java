/*
 * Turns raw server labels into display `Location` records with Russian names. `parse` first reads
 * the first regional-indicator flag pair as a two-letter code with `flagCode`, then removes all
 * flag code points with `stripFlags`. It then sorts the label by keywords into an auto-select, a
 * whitelist-bypass or an ordinary location, and builds an id from the cleaned text. `country`
 * resolves codes through a fixed table, then falls back to the JDK's Russian display names;
 * `cities` translates whole lowercase English city names. The object holds no mutable state, only
 * two read-only lookup tables.
 */
package com.bratevel.app.vpn;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.Pair;

import kotlin.text.Regex;

import kotlin.collections.SetsKt;

import kotlin.text.MatchResult;
import kotlin.text.StringsKt;


import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class LocationNames {

    public static final LocationNames INSTANCE = new LocationNames();

    /**
     * Keys must stay uppercase, because `country` uppercases its input before the lookup.
     */
    private static final Map<String, String> countries = MapsKt.mapOf(new Pair[]{new Pair("NL", "Нидерланды"), new Pair("DE", "Германия"), new Pair("SE", "Швеция"), new Pair("GB", "Великобритания"), new Pair("FI", "Финляндия"), new Pair("FR", "Франция"), new Pair("US", "США"), new Pair("PL", "Польша"), new Pair("LV", "Латвия"), new Pair("EE", "Эстония"), new Pair("LT", "Литва"), new Pair("TR", "Турция"), new Pair("KZ", "Казахстан"), new Pair("RU", "Россия"), new Pair("CH", "Швейцария"), new Pair("AT", "Австрия"), new Pair("ES", "Испания"), new Pair("IT", "Италия"), new Pair("JP", "Япония"), new Pair("SG", "Сингапур"), new Pair("AE", "ОАЭ"), new Pair("GE", "Грузия"), new Pair("AM", "Армения")});

    /**
     * Keys must be lowercase and trimmed, because `parse` looks up the whole trimmed, lowercased
     * label, so "amsterdam" matches but "amsterdam 2" does not; two spellings share one Russian
     * name.
     */
    private static final Map<String, String> cities = MapsKt.mapOf(new Pair[]{new Pair("amsterdam", "Амстердам"), new Pair("frankfurt", "Франкфурт"), new Pair("stockholm", "Стокгольм"), new Pair("london", "Лондон"), new Pair("helsinki", "Хельсинки"), new Pair("paris", "Париж"), new Pair("warsaw", "Варшава"), new Pair("riga", "Рига"), new Pair("moscow", "Москва"), new Pair("vienna", "Вена"), new Pair("zurich", "Цюрих"), new Pair("prague", "Прага"), new Pair("tallinn", "Таллин"), new Pair("vilnius", "Вильнюс"), new Pair("istanbul", "Стамбул"), new Pair("almaty", "Алматы"), new Pair("astana", "Астана"), new Pair("tbilisi", "Тбилиси"), new Pair("yerevan", "Ереван"), new Pair("madrid", "Мадрид"), new Pair("milan", "Милан"), new Pair("rome", "Рим"), new Pair("tokyo", "Токио"), new Pair("singapore", "Сингапур"), new Pair("dubai", "Дубай"), new Pair("new york", "Нью-Йорк"), new Pair("los angeles", "Лос-Анджелес"), new Pair("miami", "Майами"), new Pair("toronto", "Торонто"), new Pair("oslo", "Осло"), new Pair("copenhagen", "Копенгаген"), new Pair("bucharest", "Бухарест"), new Pair("sofia", "София"), new Pair("belgrade", "Белград"), new Pair("budapest", "Будапешт"), new Pair("bratislava", "Братислава"), new Pair("dublin", "Дублин"), new Pair("brussels", "Брюссель"), new Pair("luxembourg", "Люксембург"), new Pair("lisbon", "Лиссабон"), new Pair("athens", "Афины"), new Pair("chisinau", "Кишинёв"), new Pair("minsk", "Минск"), new Pair("hong kong", "Гонконг"), new Pair("seoul", "Сеул"), new Pair("saint petersburg", "Санкт-Петербург"), new Pair("st. petersburg", "Санкт-Петербург")});

    public static final int $stable = 8;

    private LocationNames() {
    }

    /**
     * Returns, in order: the table name, then the JDK's Russian country name, then the uppercased
     * code itself when the JDK gives a blank name or just echoes the code, so unknown input like
     * "xx" comes back as "XX".
     */
    public final String country(String code) {
        String displayName;
        String upperCode = code.toUpperCase(Locale.ROOT);
        // "UK" is folded into "GB" so it hits the table entry instead of the locale fallback.
        if (upperCode.equals("UK")) {
            upperCode = "GB";
        }
        String knownName = countries.get(upperCode);
        if (knownName != null) {
            return knownName;
        }
        // Any exception here leaves an empty name, which the return line turns into the plain
        // code.
        try {
            displayName = new Locale("", upperCode).getDisplayCountry(new Locale("ru"));
        } catch (Exception unused) {
            displayName = "";
        }
        return (StringsKt.isBlank(displayName) || displayName.equalsIgnoreCase(upperCode)) ? upperCode : displayName;
    }

    /**
     * Returns the first adjacent pair of regional indicators as letters, or null when there is
     * none; input with fewer than two code points skips the loop entirely.
     */
    public final String flagCode(String raw) {
        int[] codePoints = raw.codePoints().toArray();
        int last = codePoints.length - 1;
        for (int i = 0; i < last; i++) {
            int first = codePoints[i];
            int second = codePoints[i + 1];
            // Two regional indicator symbols (U+1F1E6..U+1F1FF) map to the letters 'A'..'Z'
            if (127462 <= first && first < 127488 && 127462 <= second && second < 127488) {
                // Example: U+1F1F3 (127475) and U+1F1F1 (127473) minus 127397 give 78 and 76, so
                // the result is "NL".
                return "" + ((char) (first - 127397)) + ((char) (second - 127397));
            }
        }
        return null;
    }

    /**
     * `index` and `raw` are passed into every result unchanged. A missing flag becomes "", so
     * later checks use its length rather than null.
     */
    public final Location parse(String raw, int index) {
        String channel;
        String channelLabel;
        String flag = flagCode(raw);
        if (flag == null) {
            flag = "";
        }
        String name = stripFlags(raw);
        String lower = name.toLowerCase(Locale.ROOT);
        // Whitelist is tested first, and auto only applies when it is false, so a label containing
        // both "обход" and "auto" is treated as whitelist.
        boolean whitelist = StringsKt.contains(lower, "обход", false) || StringsKt.contains(lower, "whitelist", false);
        boolean auto = !whitelist && (StringsKt.contains(lower, "автовыбор", false) || StringsKt.contains(lower, "auto", false));
        // Each run of characters other than Latin or Cyrillic letters, digits and '#' collapses to
        // one hyphen, and edge hyphens are trimmed. For example, "Frankfurt #2" becomes
        // "loc:frankfurt-#2". The id depends only on the text, so identical labels share an id.
        String slug = Pattern.compile("[^a-zа-яё0-9#]+").matcher(lower).replaceAll("-");
        String id = "loc:".concat(StringsKt.trim(slug, '-'));
        if (auto) {
            // Auto-select ignores the flag and city and uses a fixed title, subtitle and code; the
            // first boolean is true only in this branch.
            return new Location(id, index, raw, "Автовыбор", "Подберём доступную локацию", "AUTO", true, false);
        }
        if (!whitelist) {
            // An unknown city falls back to the cleaned label as it was written.
            String cityName = cities.get(StringsKt.trim(lower).toString());
            if (cityName == null) {
                cityName = name;
            }
            // With no flag, or with the pseudo-codes EU or UN, the title is the label itself
            // rather than a country name.
            String countryName = (flag.length() <= 0 || SetsKt.setOf("EU", "UN").contains(flag)) ? name : country(flag);
            // The subtitle is emptied when it would repeat the title. For example, "🇳🇱 Amsterdam"
            // gives "Нидерланды" / "Амстердам", while an unflagged "Foo" gives "Foo" / "".
            return new Location(id, index, raw, countryName, cityName.equals(countryName) ? "" : cityName, flag, false, false);
        }
        // Whitelist bypass: channel number from "#N", optional tag from "[...]"
        // Only the first "#digits" counts, and group 1 holds just the digits.
        MatchResult channelMatch = new Regex(Pattern.compile("#(\\d+)")).find(name, 0);
        if (channelMatch != null) {
            channel = channelMatch.getGroupValues().get(1);
        } else {
            channel = null;
        }
        // The lazy pattern takes the text up to the first ']', so "[a] [b]" yields "a".
        MatchResult tagMatch = new Regex(Pattern.compile("\\[(.+?)]")).find(name, 0);
        String tag = tagMatch != null ? tagMatch.getGroupValues().get(1) : null;
        boolean cdn = StringsKt.contains(lower, "cdn", false);
        String title = channel != null ? "Обход белых списков #".concat(channel) : "Обход белых списков";
        if (channel != null) {
            channelLabel = "Канал №".concat(channel);
        } else {
            channelLabel = "Автовыбор";
        }
        // Null parts are dropped before joining with " · ". For example, "Обход #3 CDN [LTE]"
        // gives "Канал №3 · Все операторы · LTE".
        String subtitle = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{channelLabel, cdn ? "Все операторы" : null, tag}), " · ", "", "", -1, "...", null);
        // The code is "#" plus the channel, or a bare "#" when there is no channel; the second
        // boolean is true only in this branch.
        return new Location(id, index, raw, title, subtitle, "#".concat(channel != null ? channel : ""), false, true);
    }

    /**
     * Drops every regional-indicator code point wherever it appears, keeps other characters and
     * emoji, then trims, so "🇩🇪 Frankfurt" becomes "Frankfurt".
     */
    public final String stripFlags(String s) {
        StringBuilder sb = new StringBuilder();
        int[] codePoints = s.codePoints().toArray();
        for (int codePoint : codePoints) {
            if (127462 > codePoint || codePoint >= 127488) {
                sb.appendCodePoint(codePoint);
            }
        }
        return StringsKt.trim(sb.toString()).toString();
    }
}
