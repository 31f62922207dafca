/*
 * Deserialized status of a checkout flow, turned into subscription info only once its native
 * target validates for this flow and user.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TributeStatus(
    @SerialName("flow_id") val flowId: String,
    val status: String,
    @SerialName("native_target") val nativeTarget: NativeTarget? = null,
    @SerialName("has_subscription") val hasSubscription: Boolean = false,
    val subscription: SubscriptionDto? = null,
) {
    /**
     * Returns the NativeTargetInfo result when validate yields a value; a missing target or a null
     * validation throws a 502.
     */
    fun verified(userId: Long): SubscriptionInfo? {
        nativeTarget?.validate(flowId, expectedUserId = userId)?.let {
            return NativeTargetInfo(hasSubscription, subscription, it).verified(it)
        }
        throw ApiException(502, "Subscription is still being activated")
    }
}
