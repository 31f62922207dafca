package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Trial availability and its terms. */
@Serializable
data class TrialInfo(
    @SerialName("is_available") val isAvailable: Boolean = false,
    @SerialName("duration_days") val durationDays: Int = 0,
    @SerialName("device_limit") val deviceLimit: Int = 0,
    @SerialName("requires_payment") val requiresPayment: Boolean = false,
    @SerialName("reason_unavailable") val reasonUnavailable: String? = null,
)
