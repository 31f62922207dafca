/*
 * Decodes the OIDC flag and client id from snake_case JSON; absent keys mean disabled and empty.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TelegramNativeConfig(
    @SerialName("oidc_enabled") val oidcEnabled: Boolean = false,
    @SerialName("oidc_client_id") val oidcClientId: String = "",
)
