/*
 * Holds a resumed checkout flow decoded from snake_case JSON; orderId is optional, defaulting to
 * null when absent.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResumed(
    @SerialName("flow_id") val flowId: String,
    @SerialName("checkout_url") val checkoutUrl: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("order_id") val orderId: String? = null,
)
