/*
 * Removes a device from the bound account, then clears the selection, refreshes the device list
 * and shows a notice. The subscription URL and import generation passed in are compared with the
 * current ones both before and after the network call. If the user switched subscription or
 * started a new import meanwhile, the result is dropped.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.ApiException
import com.bratevel.app.data.DeviceDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.removeSelectedDevice(url: String, gen: Long, d: DeviceDto) {
    try {
        if (url != graph.subscriptionUrl || gen != importOp || !hasBoundAccount() || !consented()) return
        graph.account.removeDevice(d.hwid)
        // The subscription or account may have changed while the request was running
        if (url != graph.subscriptionUrl || gen != importOp || !hasBoundAccount() || !consented()) return
        _state.update { it.copy(pendingDeviceRemoval = null) }
        refreshDevices()
        say("Устройство отключено. Оно сможет подключиться снова, если у него есть ссылка")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (url == graph.subscriptionUrl && gen == importOp) {
            _state.update {
                it.copy(
                    devicesError = (e as? ApiException)?.message
                        ?: "Не удалось отключить устройство. Обновите список перед повтором",
                )
            }
        }
    } finally {
        // This runs on every exit, including early returns and cancellation, so the removing flag
        // is always reset.
        _state.update { it.copy(deviceRemoving = false) }
    }
}
