/*
 * Holds the tokens and user that the login, refresh and redeem endpoints answer with; SerialName
 * maps the snake_case keys.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long,
    val user: UserDto? = null,
) {
    /**
     * Prints no tokens.
     */
    override fun toString() = "AuthResponse(<redacted>)"
}
