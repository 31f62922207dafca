/*
 * Carries referral statistics decoded from JSON whose snake_case keys map to Kotlin names through
 * SerialName annotations.
 */
package com.bratevel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty, null or zero instead of failing.
 */
@Serializable
data class ReferralInfo(
    @SerialName("referral_code") val referralCode: String = "",
    @SerialName("bot_referral_link") val botReferralLink: String? = null,
    @SerialName("referral_link") val referralLink: String? = null,
    @SerialName("total_referrals") val totalReferrals: Int = 0,
    @SerialName("active_referrals") val activeReferrals: Int = 0,
    @SerialName("total_earnings_kopeks") val totalEarningsKopeks: Long = 0,
    @SerialName("commission_percent") val commissionPercent: Int = 0,
)
