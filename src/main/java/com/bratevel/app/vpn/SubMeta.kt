package com.bratevel.app.vpn

/** Метаданные подписки: объявление и срок окончания (в секундах). */
data class SubMeta(
    val announce: String? = null,
    val expireSec: Long? = null,
)
