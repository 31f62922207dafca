/*
 * Shared checks for the native-target flow; a failed check raises a 502 ApiException.
 */
package com.bratevel.app.data

import java.util.UUID

/**
 * True only when the string parses as a subscription key whose URL equals the input exactly.
 */
internal fun canonicalUrl(url: String?) =
    url != null && (SubscriptionKey.parse(url) as? SubscriptionKey.Parsed.Key)?.url == url

internal fun unavailable(): Nothing =
    throw ApiException(502, "Не удалось подтвердить подписку заказа. Повторите проверку в RUMI")

internal fun validAnchor(anchor: String) =
    anchor.isNotBlank() && anchor.length <= 256 && anchor.none(Char::isISOControl)

/**
 * Accepts only UUID text that round-trips unchanged through UUID.toString, so uppercase forms
 * fail.
 */
internal fun validRevision(revision: String?) =
    revision != null && try {
        UUID.fromString(revision).toString() == revision
    } catch (_: Exception) {
        false
    }
