package com.bratevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KeyAccess(
    val expiresAt: Long? = null,
    val status: String? = null,
    val isTrial: Boolean? = null,
    val bypassLeftGb: Double? = null,
    val bypassTotalGb: Double? = null,
    val hasBypassChannel: Boolean = false,
    val deviceLimit: Int? = null,
    val checkedAt: Long = 0L,
) {
    /**
     * Expiry is checked first, so an expired trial reports TRIAL_EXPIRED rather than TRIAL.
     */
    fun access(now: Long = System.currentTimeMillis()): Access = when {
        expired(now) -> if (isTrial == true) Access.TRIAL_EXPIRED else Access.EXPIRED
        isTrial == true -> Access.TRIAL
        else -> Access.ACTIVE
    }

    fun daysLeft(now: Long = System.currentTimeMillis()): Int? =
        expiresAt?.let {
            val left = it - now
            // Rounds partial days up: 1 ms left gives 1, exactly 86,400,000 ms gives 1, and one ms
            // more gives 2.
            if (left <= 0L) 0 else ((left + 86_399_999L) / 86_400_000L).toInt()
        }

    /**
     * Status is compared case-insensitively, and expiresAt equal to now already counts as expired;
     * a null expiresAt relies on status alone.
     */
    fun expired(now: Long): Boolean {
        val normalized = status?.uppercase()
        return normalized == "EXPIRED" ||
            normalized == "DISABLED" ||
            normalized == "LIMITED" ||
            (expiresAt != null && expiresAt <= now)
    }
}

/*
 * ACTIVE and TRIAL allow connecting, EXPIRED and TRIAL_EXPIRED count as expired, and any other
 * Access value is neither.
 */
fun Access.canConnect(): Boolean = this == Access.ACTIVE || this == Access.TRIAL

fun Access.isExpired(): Boolean = this == Access.EXPIRED || this == Access.TRIAL_EXPIRED
