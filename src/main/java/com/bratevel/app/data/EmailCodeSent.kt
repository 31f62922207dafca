/*
 * Holds the JSON reply to an email code request; any key missing from the reply decodes to the
 * default shown.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeSent(
    @SerialName("success") val success: Boolean = true,
    @SerialName("expires_in") val expiresIn: Long = 900,
    @SerialName("resend_after") val resendAfter: Long = 60,
    @SerialName("is_new_account") val isNewAccount: Boolean = false,
)
