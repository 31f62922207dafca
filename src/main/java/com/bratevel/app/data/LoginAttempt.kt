/*
 * Holds the state of one pending sign-in attempt as an immutable serializable record, whose
 * toString hides every field except the method.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

/**
 * The poll fields and requestFreeTrial have defaults, so encoded input lacking them still decodes.
 */
@Serializable
data class LoginAttempt(
    val attemptId: String,
    val identityAnchor: String,
    val keyFingerprint: String?,
    val selectedPeriodDays: Int?,
    val method: String,
    val createdAt: Long,
    val expiresAt: Long,
    val returnState: String,
    val commitAnchor: String,
    val pollToken: String? = null,
    val pollExpiresAt: Long? = null,
    val pollInFlight: Boolean = false,
    val requestFreeTrial: Boolean = false
) {
    // Only the method is shown; every other field is sensitive and left out.
    override fun toString(): String = "LoginAttempt(<redacted>, method=$method)"
}
