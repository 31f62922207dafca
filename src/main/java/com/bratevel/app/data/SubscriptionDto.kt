package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO подписки со списком её серверов в `servers`.
 */
@Serializable
data class SubscriptionDto(
    val id: Long = 0,
    val status: String = "",
    @SerialName("is_trial") val isTrial: Boolean = false,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("days_left") val daysLeft: Int = 0,
    @SerialName("hours_left") val hoursLeft: Int = 0,
    @SerialName("device_limit") val deviceLimit: Int = 0,
    @SerialName("subscription_url") val subscriptionUrl: String? = null,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("is_expired") val isExpired: Boolean = false,
    @SerialName("tariff_name") val tariffName: String? = null,
    @SerialName("autopay_enabled") val autopayEnabled: Boolean = false,
    val servers: List<ServerDto> = emptyList(),
)
