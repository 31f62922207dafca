/*
 * One plan row of the purchase sheet: label and subtitle for display, the price in kopeks when the
 * server gave one, the days paid for and the days the plan gives, equal unless a bonus is added.
 */
package com.bratevel.app.ui

data class PlanItem(
    val label: String,
    val subtitle: String,
    val priceKopeks: Long?,
    val days: Int,
    val totalDays: Int = days,
)
