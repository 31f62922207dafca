/*
 * Serializable response describing a newly created checkout flow, mapping snake_case JSON keys
 * onto properties that TributeProof.validate later cross-checks.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TributeCreated(
    @SerialName("flow_id") val flowId: String,
    @SerialName("user_id") val userId: Long,
    @SerialName("period_days") val periodDays: Int,
    @SerialName("amount_minor") val amountMinor: Int,
    val currency: String,
    @SerialName("device_limit") val deviceLimit: Int,
    @SerialName("checkout_url") val checkoutUrl: String,
)
