/*
 * Holds a decoded device list with an optional total and limit.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes.
 */
@Serializable
data class DevicesResponse(
    val devices: List<DeviceDto> = emptyList(),
    val total: Int? = null,
    @SerialName("device_limit") val deviceLimit: Int? = null,
)
