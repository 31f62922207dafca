/*
 * Models a device price quote decoded by kotlinx.serialization, with snake_case JSON keys mapped
 * to camelCase properties through SerialName. Amounts are kept as Long kopeks next to matching
 * text labels, and limits, counts and percentages are Int.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys don't fail decoding: an empty JSON object yields
 * available false and every other field null.
 */
@Serializable
data class DevicePriceQuote(
    val available: Boolean = false,
    val reason: String? = null,
    val devices: Int? = null,
    @SerialName("price_per_device_kopeks") val pricePerDeviceKopeks: Long? = null,
    @SerialName("price_per_device_label") val pricePerDeviceLabel: String? = null,
    @SerialName("total_price_kopeks") val totalPriceKopeks: Long? = null,
    @SerialName("total_price_label") val totalPriceLabel: String? = null,
    @SerialName("current_device_limit") val currentDeviceLimit: Int? = null,
    @SerialName("max_device_limit") val maxDeviceLimit: Int? = null,
    @SerialName("can_add") val canAdd: Int? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    @SerialName("base_device_price_kopeks") val baseDevicePriceKopeks: Long? = null,
    @SerialName("discount_percent") val discountPercent: Int? = null,
    @SerialName("discount_kopeks") val discountKopeks: Long? = null,
    @SerialName("base_total_price_kopeks") val baseTotalPriceKopeks: Long? = null,
    @SerialName("original_price_per_device_kopeks") val originalPricePerDeviceKopeks: Long? = null,
)
