/*
 * Models a serialized subscription status with optional subscription details.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to no subscription and null details.
 */
@Serializable
data class SubscriptionInfo(
    @SerialName("has_subscription") val hasSubscription: Boolean = false,
    val subscription: SubscriptionDto? = null
)
