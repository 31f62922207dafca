/*
 * Deep-link token payload decoded from snake_case JSON; expiresIn defaults to 300 when absent.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeepLinkToken(
    val token: String,
    @SerialName("bot_username") val botUsername: String,
    @SerialName("expires_in") val expiresIn: Long = 300,
)
