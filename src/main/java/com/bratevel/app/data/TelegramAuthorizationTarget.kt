/*
 * Pairs primary and fallback authorization URLs, and toString hides both so that string formatting
 * never prints them.
 */
package com.bratevel.app.data

data class TelegramAuthorizationTarget(
    val primaryUrl: String,
    val fallbackUrl: String,
) {
    // Both URLs are left out of the string form.
    override fun toString(): String = "TelegramAuthorizationTarget(<redacted>)"
}
