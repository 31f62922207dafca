/*
 * Turns a server response about a subscription and its native target into a SubscriptionInfo, but
 * only when every check passes. Any mismatch or missing piece throws an ApiException through
 * unavailable(), so a caller never gets a partly checked result.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeTargetInfo(
    @SerialName("has_subscription")
    val hasSubscription: Boolean = false,
    val subscription: SubscriptionDto? = null,
    @SerialName("native_target")
    val nativeTarget: NativeTarget? = null,
) {
    fun verified(target: NativeTarget): SubscriptionInfo? {
        target.validate()
        // The requested target is validated first; a missing reported target fails at once, before
        // the subscription is looked at.
        val actual = nativeTarget?.validate()
            ?: unavailable()
        // The reported target must equal the requested one, and the subscription must match its
        // id, be active, unexpired and not a trial, allow three or more devices, and have a
        // canonical URL.
        val dto = subscription
            ?.takeIf { dto ->
                actual == target && hasSubscription &&
                    dto.id == target.subscriptionId &&
                    dto.status == "active" &&
                    dto.isActive &&
                    !dto.isExpired &&
                    !dto.isTrial &&
                    dto.deviceLimit >= 3 &&
                    canonicalUrl(dto.subscriptionUrl)
            }
            ?: unavailable()
        return SubscriptionInfo(true, dto)
    }

    override fun toString(): String = "NativeTargetInfo(<redacted>)"
}
