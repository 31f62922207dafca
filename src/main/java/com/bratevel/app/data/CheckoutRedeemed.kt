/*
 * Models the JSON payload of a redeemed checkout flow, mapping snake_case keys to properties;
 * auth() repackages its token fields and user into an AuthResponse.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiresIn falls back to 900 and nativeTarget to null when their keys are absent; every other
 * field is required, so decoding fails without it.
 */
@Serializable
data class CheckoutRedeemed(
    @SerialName("flow_id") val flowId: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long = 900L,
    val user: UserDto,
    @SerialName("native_target") val nativeTarget: NativeTarget? = null,
) {
    /** Builds an [AuthResponse] from the redeemed tokens and user. */
    fun auth(): AuthResponse = AuthResponse(
        accessToken = accessToken,
        refreshToken = refreshToken,
        expiresIn = expiresIn,
        user = user,
    )
}
