/*
 * Holds website and telegram strings with day options; telegramDays defaults to the days entries
 * of 28 or more.
 */
package com.bratevel.app.data

data class PurchaseRoutes(
    val website: String,
    val telegram: String,
    val days: List<Int>,
    val trialTelegram: String = "",
    val trialDays: Int = 0,
    val telegramDays: List<Int> = days.filter { it >= 28 },
)
