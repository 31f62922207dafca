/*
 * Describes one server decoded from JSON; absent keys yield empty strings and a null country code.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerDto(
    val uuid: String = "",
    val name: String = "",
    @SerialName("country_code") val countryCode: String? = null,
)
