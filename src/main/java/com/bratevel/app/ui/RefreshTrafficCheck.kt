/*
 * Refreshes the remaining-traffic figures for the current subscription and publishes them to the
 * view model state. With a bound account, it fetches bypass numbers directly and merges them into
 * the stored access. Otherwise it runs a silent refresh and treats a changed check time as
 * success. Both paths drop results if the subscription URL or import generation changed meanwhile,
 * and both always clear the checking flags at the end.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.ApiException
import com.bratevel.app.data.KeyAccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Keeps only finite, non-negative values. Null, NaN, infinities and negatives become null, so
 * callers fall back to the stored figures.
 */
private fun validGb(value: Double?): Double? = value?.takeIf { it.isFinite() && it >= 0.0 }

internal suspend fun AppViewModel.refreshTrafficCheck(url: String, generation: Long) {
    fun clearRefreshing() {
        _state.update {
            it.copy(
                trafficRefreshing = false
            )
        }
    }
    try {
        if (hasBoundAccount()) {
            val fresh = graph.account.bypass()
            // Re-checks after the suspending call, since the URL, importOp, binding or consent may
            // have changed while waiting. A stale response is dropped without saving anything.
            if (url != graph.subscriptionUrl || generation != importOp || !hasBoundAccount() || !consented()) return@refreshTrafficCheck
            val current = graph.access.value ?: KeyAccess()
            // For example, if fresh.leftGb is -1.0, validGb rejects it and the previously stored
            // bypassLeftGb is kept.
            val left = validGb(fresh.leftGb) ?: current.bypassLeftGb
            val total = validGb(fresh.totalGb) ?: current.bypassTotalGb
            graph.saveAccess(
                current.copy(bypassLeftGb = left, bypassTotalGb = total, checkedAt = System.currentTimeMillis())
            )
            val usage = validGb(fresh.usedGb)
            _state.update {
                it.copy(
                    trafficUsedGb = usage ?: it.trafficUsedGb,
                    trafficUpdatedAt = System.currentTimeMillis(),
                    trafficUsageStale = fresh.usageStale,
                    trafficUsageUpdatedAt = fresh.usageUpdatedAt
                )
            }
        } else {
            val checkedAt = graph.access.value?.checkedAt
            // Waits for the returned refresh job to finish. A null job skips the wait.
            refreshSilently(true, true)?.join()
            if (url != graph.subscriptionUrl || generation != importOp) return@refreshTrafficCheck
            // An unchanged check time means the silent refresh did not update the access data
            if (checkedAt == graph.access.value?.checkedAt) {
                throw ApiException(0, "Не удалось обновить остаток. Последние данные сохранены")
            }
            _state.update {
                it.copy(
                    trafficUpdatedAt = graph.access.value?.checkedAt,
                    trafficUsageStale = true
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of becoming an error message. The finally
        // block still runs.
        throw e
    } catch (e: Exception) {
        // Shows the error message only if this check still belongs to the current subscription and
        // import.
        if (url == graph.subscriptionUrl && generation == importOp) {
            _state.update {
                it.copy(
                    trafficError = (e as? ApiException)?.message
                        ?: "Не удалось обновить остаток. Последние данные сохранены"
                )
            }
        }
    } finally {
        // Runs on every exit, including early returns and cancellation, so the checking indicator
        // is always cleared.
        clearRefreshing()
    }
}
