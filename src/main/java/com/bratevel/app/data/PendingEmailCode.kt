/*
 * Serializable state of a code sent to an email address.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingEmailCode(
    val email: String,
    val codeSent: Boolean,
    val sentAt: Long,
    val resendAt: Long,
    val expiresAt: Long,
) {
    /**
     * Prints no field values, the email included.
     */
    override fun toString() = "PendingEmailCode(<redacted>)"
}
