/*
 * Turns domain and VPN state into display text and plan rows for the UI. Plan lists start from the
 * supported day counts and, through plansFor, take server prices where the days match, with labels
 * and per-month subtitles derived from days and total days. quickCopy picks the home screen's
 * texts and tone from connection and access, letting connection phases in progress win over
 * subscription state. serverLocationLabel normalizes a server's place name and a trailing direct
 * marker, and toConnection maps engine phases onto the UI's Connection values.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.Access
import com.bratevel.app.data.Pricing
import com.bratevel.app.data.TariffsApi
import com.bratevel.app.data.isExpired
import com.bratevel.app.vpn.VpnPhase
import java.util.regex.Pattern
import kotlin.math.roundToInt

fun serverLocationLabel(city: String, country: String): String {
    val directHint = " — напрямую"
    // Matches the marker word at the end of the text, case-insensitively, with an optional
    // separator before it. It is searched once to set showDirect and then stripped, so the marker
    // is added back exactly once in the directHint form. Example: city Berlin and country "Germany
    // · напрямую" give "Berlin, Germany — напрямую".
    val directTrailingPattern = Pattern.compile("(?i)\\s*[·,–—-]?\\s*напрямую\\s*$")
    // A blank country falls back to the city, and the stripped text is then used as the label
    // without prefixing the city.
    val rawLabel = country.ifBlank { city }
    val showDirect = directTrailingPattern.matcher(rawLabel).find()
    val location = directTrailingPattern.matcher(rawLabel)
        .replaceAll("")
        .trim()
        .trim(',', ' ', '·', '–', '—', '-')
    // Avoids repeating the city when the location already holds it; otherwise the city is prefixed
    // to the location.
    val label = when {
        location.contains(city) -> location
        location.endsWith("$city,", ignoreCase = true) -> location
        location.endsWith("$city ", ignoreCase = true) -> location
        country.isBlank() -> location
        else -> "$city, $location"
    }
    return label + if (showDirect) directHint else ""
}

/**
 * Rows follow SUPPORTED_DAYS order and prices are matched by index, so a null or shorter list
 * leaves the later rows without a price.
 */
fun defaultPlans(prices: List<Long>?): List<PlanItem> = TariffsApi.SUPPORTED_DAYS.mapIndexed { index, days ->
    PlanItem(
        label = planLabel(days),
        subtitle = planSubtitle(days, days, prices?.getOrNull(index)),
        priceKopeks = prices?.getOrNull(index),
        days = days,
    )
}

private fun basePlanSubtitle(days: Int): String = when (days) {
    180 -> "Самый популярный"
    else -> ""
}

/**
 * The monthly figure divides kopeks by months and by 100, then rounds. For example, 29900 kopeks
 * over 30 days gives 299, and 240000 kopeks for 360 days with 365 total gives 12 months and 200. A
 * missing or non-positive price drops that part, and with nothing left the placeholder text is
 * returned. The 3-day plan always gets its fixed text, whatever its price.
 */
private fun planSubtitle(days: Int, totalDays: Int, priceKopeks: Long?): String {
    if (days == 3) return "Для знакомства с RUMI"
    return listOfNotNull(
        priceKopeks?.takeIf { it > 0 && totalDays > 0 }?.let { kopeks ->
            // A 360-day plan with a 365/366-day total counts as a full year
            val months = if (days == 360 && totalDays in 365..366) 12.0 else totalDays / 30.0
            "${(kopeks / months / 100).roundToInt()} ₽/мес"
        },
        basePlanSubtitle(days).takeIf { it.isNotBlank() },
    ).joinToString(" · ").ifEmpty { "Цена уточняется" }
}

/**
 * Walks the default rows so the order and set of day counts stay fixed. The first server plan with
 * the same days replaces a row, unmatched rows keep no price, and server plans for other day
 * counts are dropped.
 */
fun plansFor(pricing: Pricing): List<PlanItem> =
    defaultPlans(null).map { fallback ->
        pricing.plans.firstOrNull { it.days == fallback.days }?.let { price ->
            PlanItem(
                label = planLabel(price.days, price.totalDays),
                subtitle = planSubtitle(price.days, price.totalDays, price.priceKopeks),
                priceKopeks = price.priceKopeks,
                days = price.days,
                totalDays = price.totalDays,
            )
        } ?: fallback
    }

/**
 * Ranges absorb small differences in day counts. The two bonus cases must come before the plain
 * year ranges, or a 360-day plan with 390 total days would read as a plain year. Other counts go
 * to Fmt.days.
 */
fun planLabel(days: Int, totalDays: Int = days): String = when {
    days == 3 -> "3 дня"
    days in 28..31 -> "1 месяц"
    days in 88..93 -> "3 месяца"
    days in 178..186 -> "6 месяцев"
    days == 360 && totalDays == 390 -> "1 год + 1 мес"
    days in 360..366 -> "1 год"
    days == 720 && totalDays == 780 -> "2 года + 2 мес"
    days in 720..732 -> "2 года"
    else -> Fmt.days(days)
}

const val CACHED_PRICING_NOTICE =
    "Последние загруженные цены. Итоговая цена при оформлении."

fun quickCopy(
    access: Access,
    connection: Connection,
    gateOnly: Boolean = false,
): HomeCopy {
    // Connection phases in progress are checked before access, so they show even when the
    // subscription is missing or expired.
    if (connection == Connection.CONNECTED) {
        return HomeCopy("Вы подключены", "Можно свернуть RUMI. VPN продолжит работать.", "Отключиться", Tone.CONNECTED)
    }
    if (connection == Connection.CONNECTING) {
        return HomeCopy("Подключаемся…", "Устанавливаем соединение.", "Отменить подключение", Tone.CONNECTING)
    }
    if (connection == Connection.RECONNECTING) {
        return HomeCopy(
            "Восстанавливаем связь",
            "Сеть изменилась. Подключаемся снова.",
            "Отменить подключение",
            Tone.CONNECTING,
        )
    }
    if (connection == Connection.DISCONNECTING) {
        return HomeCopy("Отключаемся…", "Завершаем соединение.", "Отключаемся", Tone.DISCONNECTING)
    }
    // With gateOnly, an error or offline state offers stopping the VPN instead of the access-based
    // texts below.
    if (gateOnly && connection in listOf(Connection.ERROR, Connection.OFFLINE)) {
        return HomeCopy(
            if (connection != Connection.OFFLINE) "Не удалось подключиться" else "Нет интернета",
            "Можно остановить VPN и подключиться снова",
            "Остановить VPN",
            if (connection == Connection.OFFLINE) Tone.OFFLINE else Tone.ERROR,
        )
    }
    if (access == Access.NONE) {
        return HomeCopy(
            "Привет, это RUMI",
            "Приобретите подписку или войдите, если она уже есть",
            "Приобрести подписку",
            Tone.WELCOME,
        )
    }
    // Every access value for which isExpired is true lands here; only TRIAL_EXPIRED gets its own
    // title.
    if (access.isExpired()) {
        val title = when (access) {
            Access.TRIAL_EXPIRED -> "Доступ на 3 дня завершён"
            else -> "Подписка закончилась"
        }
        return HomeCopy(title, "Продлите доступ, чтобы снова подключаться.", "Продлить подписку", Tone.EXPIRED)
    }
    // An idle trial uses the same texts as the ready state but carries Tone.TRIAL.
    if (access == Access.TRIAL && connection == Connection.IDLE) {
        return HomeCopy(
            "Готовы к подключению",
            "Нажмите на переключатель, чтобы включить VPN",
            "Подключиться",
            Tone.TRIAL,
        )
    }
    return when (connection) {
        Connection.IDLE -> HomeCopy(
            "Готовы к подключению",
            "Нажмите на переключатель, чтобы включить VPN",
            "Подключиться",
            Tone.READY,
        )
        Connection.CONNECTING -> HomeCopy(
            "Подключаемся…",
            "Устанавливаем связь с сервером.",
            "Отменить",
            Tone.CONNECTING,
        )
        Connection.RECONNECTING -> HomeCopy(
            "Восстанавливаем связь",
            "Сеть изменилась. Подключаемся снова.",
            "Остановить",
            Tone.CONNECTING,
        )
        Connection.CONNECTED -> HomeCopy("Вы подключены", "Можно свернуть RUMI. VPN продолжит работать.", "Отключиться", Tone.CONNECTED)
        Connection.DISCONNECTING -> HomeCopy("Отключаемся…", "Завершаем соединение.", "Отключаемся", Tone.DISCONNECTING)
        Connection.ERROR -> HomeCopy("Не получилось подключиться", "Попробуйте ещё раз или смените страну.", "Попробовать снова", Tone.ERROR)
        Connection.OFFLINE -> HomeCopy("Нет интернета", "Проверьте Wi-Fi или мобильную сеть.", "Проверить ещё раз", Tone.OFFLINE)
        Connection.DENIED -> HomeCopy("Нужно разрешение VPN", "Разрешите RUMI создать соединение.", "Разрешить VPN", Tone.ERROR)
    }
}

/**
 * Guest entry is needed only when the user is not signed in, has no key preview and has not
 * skipped it; any one of these turns it off.
 */
internal fun requiresGuestEntry(state: UiState): Boolean =
    !state.accountSignedIn &&
        state.keyPreview.isBlank() &&
        !state.guestEntrySkipped

/**
 * A one-to-one mapping; as an exhaustive when, it stops compiling when a new VpnPhase value is
 * added until that value is mapped here.
 */
internal fun toConnection(phase: VpnPhase): Connection = when (phase) {
    VpnPhase.IDLE -> Connection.IDLE
    VpnPhase.CONNECTING -> Connection.CONNECTING
    VpnPhase.CONNECTED -> Connection.CONNECTED
    VpnPhase.RECONNECTING -> Connection.RECONNECTING
    VpnPhase.DISCONNECTING -> Connection.DISCONNECTING
    VpnPhase.ERROR -> Connection.ERROR
    VpnPhase.OFFLINE -> Connection.OFFLINE
    VpnPhase.DENIED -> Connection.DENIED
}
