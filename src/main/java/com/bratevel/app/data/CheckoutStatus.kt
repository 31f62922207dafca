/*
 * Holds one snapshot of a checkout flow, decoded with kotlinx.serialization from JSON that uses
 * snake_case keys.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without a default, from flowId through expiresAt, must be present or decoding fails, while
 * the two flags fall back to false and the optional ids, URL and target fall back to null when
 * absent.
 */
@Serializable
data class CheckoutStatus(
    @SerialName("flow_id") val flowId: String,
    val state: String,
    val status: String,
    @SerialName("period_days") val periodDays: Int,
    @SerialName("amount_kopeks") val amountKopeks: Long,
    @SerialName("device_limit") val deviceLimit: Int,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("payment_received") val paymentReceived: Boolean = false,
    @SerialName("entitlement_confirmed") val entitlementConfirmed: Boolean = false,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("handoff_code") val handoffCode: String? = null,
    @SerialName("user_id") val userId: Long? = null,
    @SerialName("checkout_url") val checkoutUrl: String? = null,
    @SerialName("native_target") val nativeTarget: NativeTarget? = null,
)
