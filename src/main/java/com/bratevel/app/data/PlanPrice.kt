package com.bratevel.app.data

import kotlinx.serialization.Serializable

// One purchasable period with its price.
@Serializable
data class PlanPrice(
    val days: Int,
    val priceKopeks: Long,
    // The period this row buys; when absent it equals `days`.
    val totalDays: Int = days,
)
