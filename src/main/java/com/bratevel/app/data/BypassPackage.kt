package com.bratevel.app.data

import kotlinx.serialization.Serializable

/**
 * Пакет трафика для белых списков (Bypass): объём в ГБ, цена в копейках и необязательная подпись.
 */
@Serializable
data class BypassPackage(
    val gb: Int,
    val priceKopeks: Long = 0,
    val label: String? = null,
)
