/*
 * Holds a decoded JSON reply describing a Google authorization; no field has a default, so
 * decoding fails unless every key is present.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleAuthorization(
    @SerialName("mode") val mode: String,
    @SerialName("state") val state: String,
    @SerialName("authorize_url") val authorizeUrl: String,
    @SerialName("app_callback_uri") val appCallbackUri: String,
    @SerialName("expires_in") val expiresIn: Long,
)
