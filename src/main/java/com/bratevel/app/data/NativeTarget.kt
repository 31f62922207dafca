/*
 * Serializable payment target whose fields validate checks before use.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeTarget(
    val version: Int,
    @SerialName("flow_id") val flowId: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("user_id") val userId: Long,
    @SerialName("subscription_id") val subscriptionId: Long,
) {
    /**
     * Keeps ids and order numbers out of logs and string output.
     */
    override fun toString(): String = "NativeTarget(<redacted>)"

    /**
     * Requires version 1, well-formed ids and positive user and subscription ids, and checks each
     * expected value only when it is given; any failure goes to unavailable(), otherwise the
     * result is this instance.
     */
    fun validate(
        expectedFlowId: String? = null,
        expectedOrderId: String? = null,
        expectedUserId: Long? = null,
    ): NativeTarget {
        if (
            version != 1 || !FLOW.matches(flowId) || !ORDER.matches(orderId) || userId <= 0 ||
            subscriptionId <= 0 || (expectedFlowId != null && flowId != expectedFlowId) ||
            (expectedOrderId != null && orderId != expectedOrderId) ||
            (expectedUserId != null && userId != expectedUserId)
        ) {
            unavailable()
        }
        return this
    }

    companion object {
        /**
         * Hex groups of 8-4-4-4-12 characters, separated by hyphens, in either case.
         */
        private val FLOW = Regex("[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}")
        /**
         * From 1 to 64 letters, digits, underscores or hyphens.
         */
        private val ORDER = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
