/*
 * Pairs a login attempt with its auth response, a phase and optional targets, and is serializable
 * with kotlinx.serialization. A new value starts in CANDIDATE with no target set unless the caller
 * passes them.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

/**
 * A login attempt together with its auth response, awaiting completion.
 * [toString] hides everything but the phase.
 */
@Serializable
data class PendingLogin(
    val attempt: LoginAttempt,
    val auth: AuthResponse,
    val phase: PendingLoginPhase = PendingLoginPhase.CANDIDATE,
    val targetSubscriptionUrl: String? = null,
    val nativeTarget: NativeTarget? = null,
) {
    /**
     * These getters read through to attempt and have no backing fields, so kotlinx.serialization
     * writes these values only inside attempt.
     */
    val attemptId: String get() = attempt.attemptId
    val commitAnchor: String get() = attempt.commitAnchor
    val returnState: String get() = attempt.returnState
    val pollToken: String? get() = attempt.pollToken
    val pollExpiresAt: Long? get() = attempt.pollExpiresAt
    val pollInFlight: Boolean get() = attempt.pollInFlight
    val method: String get() = attempt.method
    val selectedPeriodDays: Int? get() = attempt.selectedPeriodDays
    val createdAt: Long get() = attempt.createdAt
    val expiresAt: Long get() = attempt.expiresAt
    val identityAnchor: String get() = attempt.identityAnchor
    val keyFingerprint: String? get() = attempt.keyFingerprint

    /**
     * Only the phase is printed, while equals, hashCode and copy still use every constructor
     * field.
     */
    override fun toString(): String = "PendingLogin(<redacted>, phase=$phase)"
}
