/*
 * Serializable state of a Google login attempt; exchanging is optional when decoding and defaults
 * to false.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingGoogleLogin(
    val attemptId: String,
    val state: String,
    val verifier: String,
    val identityAnchor: String,
    val keyFingerprint: String?,
    val createdAt: Long,
    val expiresAt: Long,
    val exchanging: Boolean = false,
) {
    /**
     * Prints no field values, including state and verifier.
     */
    override fun toString() = "PendingGoogleLogin(<redacted>)"
}
