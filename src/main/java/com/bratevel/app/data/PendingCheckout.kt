package com.bratevel.app.data

import kotlinx.serialization.Serializable

/**
 * Сохраняемое состояние незавершённой оплаты.
 */
@Serializable
data class PendingCheckout(
    val flowId: String,
    val pollToken: String,
    val verifier: String,
    val state: String,
    val checkoutUrl: String,
    val expiresAt: Long,
    val periodDays: Int,
    val amountKopeks: Long,
    val ownerAnchor: String,
    val ownerUserId: Long?,
    val keyFingerprint: String?,
    val boundUserId: Long? = null,
    val orderId: String? = null,
    val handoffCode: String? = null,
    val installedSubscriptionUrl: String? = null,
    val authInstalled: Boolean = false,
    val pendingAuth: AuthResponse? = null,
    val pendingAuthExpiresAt: Long? = null,
    val commitAnchor: String? = null,
    val preparedSubscriptionUrl: String? = null,
    val nativeTarget: NativeTarget? = null,
) {
    // Секретные поля в строковое представление не попадают.
    override fun toString(): String =
        "PendingCheckout(<redacted>, authInstalled=$authInstalled)"
}
