/*
 * Formats sizes, dates, day counts, plurals and ruble amounts for display. Every call re-reads
 * UiStrings.language() and locale(), so output follows the current language. Russian gets native
 * words and plural rules, while other languages pass the Russian word through UiStrings.text.
 * Timestamps without a zone marker get "Z" appended, which treats them as UTC. Unparsable input
 * falls back to a raw prefix or to the caller's value.
 */
package com.bratevel.app.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

object Fmt {

    private val locale: Locale get() = UiStrings.locale()

    /** Reads a timestamp, as UTC when it has neither "Z" nor an offset after its time. */
    private fun instant(iso: String): Instant =
        Instant.parse(if (iso.endsWith("Z") || iso.contains('+') || iso.substringAfter('T').contains('-')) iso else "${iso}Z")

    /**
     * Binary thresholds: anything under 1 MiB is shown in KB, so 1536 gives "1.5 KB" and 100 bytes
     * gives "0.1 KB".
     */
    fun bytes(n: Long): String {
        val ru = UiStrings.language() == "ru"
        return when {
            n < 1024L * 1024 -> String.format(locale, if (ru) "%.1f КБ" else "%.1f KB", n / 1024.0)
            n < 1024L * 1024 * 1024 -> String.format(locale, if (ru) "%.1f МБ" else "%.1f MB", n / 1024.0 / 1024.0)
            else -> String.format(locale, if (ru) "%.2f ГБ" else "%.2f GB", n / 1024.0 / 1024 / 1024)
        }
    }

    fun date(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            // For example, "2024-05-01T10:00:00" becomes "...Z" and is read as UTC before
            // conversion to the device zone.
            val instant = instant(iso)
            val d = DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
                .withZone(ZoneId.systemDefault()).format(instant)
            // Russian dates get the year abbreviation "г." appended.
            if (UiStrings.language() == "ru") "$d г." else d
        } catch (_: Exception) { iso.take(10) }
    }

    fun dateTime(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val instant = instant(iso)
            DateTimeFormatter.ofPattern("d MMMM, HH:mm", locale)
                .withZone(ZoneId.systemDefault()).format(instant)
        } catch (_: Exception) { iso.take(16) }
    }

    /**
     * The Russian forms are always passed; plural translates them when the language isn't Russian.
     */
    fun days(n: Int): String =
        "$n " + plural(n, "день", "дня", "дней")

    fun daysLeft(expiresAt: String?, daysRemaining: Int): Int {
        // With no expiry, the server-provided count is used unchanged; the same applies when
        // parsing fails.
        if (expiresAt.isNullOrBlank()) return daysRemaining
        return try {
            val expires = instant(expiresAt)
            val left = expires.toEpochMilli() - System.currentTimeMillis()
            // Ceiling division by one day: 1.5 days left (129,600,000 ms) gives 2, and any time
            // already past gives 0.
            if (left <= 0) 0 else ((left + 86_400_000L - 1) / 86_400_000L).toInt()
        } catch (_: Exception) {
            daysRemaining
        }
    }

    fun devices(n: Int): String =
        plural(n, "устройство", "устройства", "устройств")

    /** Формат ГБ: целое без ".0", дробное — до 1 знака. null → "—". */
    fun gb(v: Double?): String {
        if (v == null) return "—"
        // For example, 3.0 gives "3" and 2.5 gives "2.5".
        return if (v == floor(v)) v.toLong().toString() else String.format(locale, "%.1f", v)
    }

    fun left(daysRemaining: Int?): String {
        if (daysRemaining == null) return UiStrings.text("срок уточняется")
        if (daysRemaining <= 0) return UiStrings.text("осталось меньше дня")
        return if (UiStrings.language() == "ru") {
            val word = plural(daysRemaining, "день", "дня", "дней")
            // The verb agrees with the noun: 21 gives "остался 21 день", and 5 gives "осталось 5
            // дней".
            if (word == "день") "остался $daysRemaining $word" else "осталось $daysRemaining $word"
        } else "${days(daysRemaining)} left"
    }

    /** Русское множественное число: 1 → one, 2-4 → few, остальное → many. */
    fun plural(n: Int, one: String, few: String, many: String): String {
        // Outside Russian, only ±1 takes the singular; every other count, including 0, takes the
        // "many" word.
        if (UiStrings.language() != "ru") return UiStrings.text(if (kotlin.math.abs(n) == 1) one else many)
        val a = kotlin.math.abs(n) % 100
        val b = a % 10
        return when {
            // Checked before the last digit, so 11 and 112 take "many", while 21 takes "one" and
            // 22 takes "few".
            a in 11..19 -> many
            b == 1 -> one
            b in 2..4 -> few
            else -> many
        }
    }

    fun rub(cents: Long): String {
        val whole = cents / 100
        // С пробелами-разделителями тысяч: 3000 → "3 000 ₽".
        val grouped = whole.toString().reversed().chunked(3).joinToString("\u00A0").reversed()
        // Whole amounts are grouped with non-breaking spaces (300000 cents gives "3 000 ₽").
        // Fractional amounts use %.2f with no grouping (123456 gives "1234.56 ₽", with the
        // locale's decimal separator).
        return if (cents % 100 == 0L) "$grouped \u20BD"
        else String.format(locale, "%.2f \u20BD", cents / 100.0)
    }
}
