/*
 * Describes a user record that is decoded from JSON with kotlinx.serialization.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; absent keys fall back to the null defaults, and SerialName maps the
 * snake_case keys.
 */
@Serializable
data class UserDto(
    val id: Long,
    @SerialName("telegram_id") val telegramId: Long? = null,
    val username: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    val email: String? = null,
    @SerialName("auth_type") val authType: String? = null,
    @SerialName("referral_code") val referralCode: String? = null
)
