/*
 * Holds a signed-in user's tokens, access expiry in milliseconds and optional profile fields.
 */
package com.bratevel.app.data

data class Session(
    val accessToken: String,
    val refreshToken: String?,
    val accessExpiresAt: Long,
    val userId: Long,
    val email: String?,
    val telegramId: Long?,
    val username: String?,
    val firstName: String?,
)
