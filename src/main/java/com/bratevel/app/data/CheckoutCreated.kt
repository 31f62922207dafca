/*
 * Decodes the JSON reply that opens a checkout flow, mapping its snake_case keys onto these
 * properties.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults below (total days 0, device limit 3, no user id), and every other
 * key is required.
 */
@Serializable
data class CheckoutCreated(
    @SerialName("flow_id") val flowId: String,
    @SerialName("poll_token") val pollToken: String,
    @SerialName("checkout_url") val checkoutUrl: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("period_days") val periodDays: Int,
    @SerialName("amount_kopeks") val amountKopeks: Long,
    @SerialName("total_days") val totalDays: Int = 0,
    @SerialName("device_limit") val deviceLimit: Int = 3,
    @SerialName("user_id") val userId: Long? = null,
)
