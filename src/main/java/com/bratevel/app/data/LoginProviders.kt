/*
 * Serializable list of login providers that decodes to an empty list when the field is missing.
 */
package com.bratevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginProviders(val providers: List<LoginProvider> = emptyList())
