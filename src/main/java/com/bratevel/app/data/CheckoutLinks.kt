package com.bratevel.app.data

import android.net.Uri

internal object CheckoutLinks {
    /**
     * Tokens must be 16 to 256 URL-safe Base64 characters.
     */
    private val sessionToken = Regex("[A-Za-z0-9_-]{16,256}")

    private fun exact(uri: Uri, host: String): Boolean = uri.scheme == "rumi"
        && uri.host == host
        && uri.port == -1
        && uri.userInfo == null
        && uri.fragment == null
        && uri.path.orEmpty() in setOf("", "/")

    private fun validQueryValue(uri: Uri, name: String): String? =
        uri.getQueryParameters(name).firstOrNull()?.takeIf { it.matches(sessionToken) }

    fun plan(uri: Uri): Int? {
        // The query keys must be exactly days, so any extra key rejects the link.
        if (!exact(uri, "plans") || uri.queryParameterNames != setOf("days")) return null
        val days = uri.getQueryParameters("days").firstOrNull()?.toIntOrNull()
        return days?.takeIf { it in TariffsApi.SUPPORTED_DAYS }
    }

    data class Return(val flowId: String, val state: String, val code: String)

    fun returned(uri: Uri): Return? {
        if (!exact(uri, "checkout") ||
            uri.queryParameterNames != setOf("flow_id", "state", "code")
        ) return null
        /**
         * A repeated key still passes the name check, and only its first value is validated.
         */
        return Return(
            flowId = validQueryValue(uri, "flow_id") ?: return null,
            state = validQueryValue(uri, "state") ?: return null,
            code = validQueryValue(uri, "code") ?: return null,
        )
    }
}
