/*
 * Describes a failed API call: its HTTP status and message, whether it failed in transport, and
 * any known retry delay.
 */
package com.bratevel.app.data

class ApiException(
    val status: Int,
    message: String,
    val detailRaw: String? = null,
    /** Отличает ошибки транспорта от HTTP-ответа. */
    val kind: Kind = Kind.HTTP,
    /** Задержка повтора в секундах, если известна. */
    val retryAfterSeconds: Long? = null,
) : Exception(message) {
    val isNetwork get() = kind != Kind.HTTP

    enum class Kind { HTTP, NETWORK, TIMEOUT }
}
