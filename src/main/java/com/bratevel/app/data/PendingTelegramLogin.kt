package com.bratevel.app.data

import kotlinx.serialization.Serializable

/**
 * State kept for a single Telegram login attempt.
 */
@Serializable
data class PendingTelegramLogin(
    val state: String,
    val verifier: String,
    val nonce: String,
    val createdAt: Long,
    val expiresAt: Long,
    val identityAnchor: String,
    val keyFingerprint: String?,
    val acceptedDocuments: List<String>,
    val phase: TelegramLoginPhase = TelegramLoginPhase.AUTHORIZING,
    val clientId: String = TelegramLoginBridge.CLIENT_ID,
    val redirectUri: String = TelegramLoginBridge.APP_LINK,
) {
    // Only the phase is printed; the other fields are kept out of logs.
    override fun toString(): String =
        "PendingTelegramLogin(<redacted>, phase=$phase)"
}
