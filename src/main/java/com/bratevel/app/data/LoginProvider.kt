/*
 * Serializable record naming one login provider through its single name field.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginProvider(
    val name: String
)
