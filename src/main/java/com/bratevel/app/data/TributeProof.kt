/*
 * Verifies payment-flow data against fixed expectations: matches accepts only an exact return deep
 * link for a pending flow, while validate cross-checks a TributeCreated against the user, period,
 * price tables and checkout URL, throwing on any mismatch.
 */
package com.bratevel.app.data

import android.net.Uri
import java.net.URI
import java.util.UUID
import java.util.regex.Pattern

internal object TributeProof {
    val prices = mapOf(30 to 399, 90 to 1099, 180 to 2099, 360 to 3999)
    /**
     * Consulted only when allowLegacy is true; 720 days appears only here, so that period passes
     * only in legacy mode.
     */
    private val legacyPrices = mapOf(30 to 199, 90 to 599, 180 to 999, 360 to 1799, 720 to 2999)

    fun matches(uri: Uri, pending: PendingTribute): Boolean =
        uri.scheme == "rumi" && uri.host == "tribute" && uri.port == -1 && uri.userInfo == null &&
            uri.path.orEmpty().isEmpty() && uri.fragment == null &&
            uri.queryParameterNames == setOf("flow_id", "state") &&
            uri.getQueryParameters("flow_id") == listOf(pending.flowId) &&
            uri.getQueryParameters("state") == listOf(pending.state)

    fun validate(value: TributeCreated, userId: Long, periodDays: Int, allowLegacy: Boolean = false): TributeCreated {
        // Round-tripping through UUID rejects non-UUID ids and non-canonical forms such as
        // uppercase, because the comparison below needs the exact string.
        val flow = try { UUID.fromString(value.flowId).toString() } catch (_: Exception) { "" }
        val uri = URI(value.checkoutUrl)
        // The checkout URL fragment carries the proof parameters; parse it as a query string.
        val proof = Uri.parse("https://local.invalid/?${uri.rawFragment}")
        val current = prices[periodDays]
        val legacy = legacyPrices[periodDays]
        // Comparing parameter lists with single-element lists rejects duplicates, and the
        // bootstrap value must be exactly 43 characters from letters, digits, underscore or
        // hyphen.
        val veryfied = flow == value.flowId && value.userId == userId && value.periodDays == periodDays && (value.amountMinor == current || allowLegacy && value.amountMinor == legacy) &&
            value.currency == "USD" && value.deviceLimit == 3 &&
            uri.scheme == "https" && uri.host == "bratevel.com" && uri.port == -1 && uri.rawUserInfo == null &&
            uri.rawPath == "/android/international/" && uri.rawQuery == null &&
            proof.queryParameterNames == setOf("flow_id", "bootstrap") &&
            proof.getQueryParameters("flow_id") == listOf(value.flowId) &&
            proof.getQueryParameters("bootstrap").firstOrNull()?.let { Pattern.compile("[A-Za-z0-9_-]{43}").matcher(it).matches() } == true
        if (!veryfied) throw ApiException(502, "Unable to verify this purchase")
        return value
    }
}
