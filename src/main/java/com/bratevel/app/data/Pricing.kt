package com.bratevel.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Тарифы и лимит устройств. */
@Serializable
data class Pricing(
    val plans: List<PlanPrice>,
    val deviceLimit: Int = 3,
    /** true — данные взяты из локального кэша. В JSON не участвует — чистое
     *  рантайм-состояние. */
    @Transient val fromCache: Boolean = false,
)
