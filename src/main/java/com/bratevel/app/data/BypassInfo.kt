/*
 * Holds bypass packages, balance, subscription state and traffic usage as serialized data, with
 * every field defaulted so that absent keys still decode.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only two properties carry snake_case SerialName overrides, and usageStale defaults to true, so
 * data without it counts as stale.
 */
@Serializable
data class BypassInfo(
    val packages: List<BypassPackage> = emptyList(),
    val balanceKopeks: Long? = null,
    val hasActiveSubscription: Boolean = false,
    val leftGb: Double? = null,
    val totalGb: Double? = null,
    val exhausted: Boolean = false,
    val usedGb: Double? = null,
    val usageStale: Boolean = true,
    val usageUpdatedAt: String? = null,
    @SerialName("traffic_pilot_enabled") val trafficPilotEnabled: Boolean = false,
    @SerialName("ordinary_label") val ordinaryLabel: String? = null,
    val purchasesCount: Int? = null,
)
