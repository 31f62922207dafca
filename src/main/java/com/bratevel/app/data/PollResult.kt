/*
 * Outcomes of one poll: done with auth data, still pending, or expired.
 */
package com.bratevel.app.data

sealed interface PollResult {
    data class Done(val auth: AuthResponse) : PollResult
    data object Pending : PollResult
    data object Expired : PollResult
}
