/*
 * Describes one device decoded from JSON, where only hwid must be present.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing optional keys decode to null, and createdAt stays an unparsed string.
 */
@Serializable
data class DeviceDto(
    val hwid: String,
    val platform: String? = null,
    @SerialName("device_model") val deviceModel: String? = null,
    @SerialName("local_name") val localName: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
