/*
 * Fetches the account's devices and merges them into the view model state, but only while the
 * given subscription URL and import generation are still current and a bound, consented account
 * exists. Errors are recorded only under the same match, and the loading flag is cleared
 * afterwards.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/** Загружает устройства аккаунта, пока подписка и импорт не сменились. */
internal suspend fun AppViewModel.loadDevices(url: String, generation: Long) {
    try {
        if (url != graph.subscriptionUrl || generation != importOp) return
        if (!hasBoundAccount() || !consented()) return
        val devicesResponse = graph.account.devices()
        // Rechecked after the suspending fetch because the subscription or import may have changed
        // meanwhile, so stale results are dropped.
        if (url != graph.subscriptionUrl || generation != importOp) return
        if (!hasBoundAccount() || !consented()) return
        _state.update {
            it.copy(
                devices = devicesResponse.devices,
                devicesCount = devicesResponse.total ?: devicesResponse.devices.size,
                deviceLimit = devicesResponse.deviceLimit ?: it.deviceLimit,
                devicesLimit = devicesResponse.deviceLimit,
                accountConnected = true,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation stops the coroutine instead of showing an error.
        throw e
    } catch (e: Exception) {
        if (url == graph.subscriptionUrl && generation == importOp) {
            _state.update {
                val bound = hasBoundAccount()
                it.copy(
                    devicesError = (e as? ApiException)?.message ?: "Не удалось загрузить устройства. Попробуйте ещё раз",
                    accountConnected = bound,
                    devicesLoading = false,
                )
            }
        }
    } finally {
        // Runs on every exit, early returns included, so devicesLoading always ends up false.
        _state.update { it.copy(devicesLoading = false) }
    }
}
