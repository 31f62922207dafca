/*
 * Shared checks for the native-target flow; a failed check raises a 502 ApiException.
 */
package com.bratevel.app.data

import java.util.UUID

/**
 * True only when the string parses as a subscription key whose URL equals the input exactly.
 */
internal fun String?.canonicalUrl() =
    this != null && (SubscriptionKey.parse(this) as? SubscriptionKey.Parsed.Key)?.url == this

internal fun unavailable(): Nothing =
    throw ApiException(502, "Не удалось подтвердить подписку заказа. Повторите проверку в RUMI")

internal fun String.validAnchor() =
    isNotBlank() && length <= 256 && none(Char::isISOControl)

/**
 * Accepts only UUID text that round-trips unchanged through UUID.toString, so uppercase forms
 * fail.
 */
internal fun String?.validRevision() =
    this != null && try {
        UUID.fromString(this).toString() == this
    } catch (_: Exception) {
        false
    }
