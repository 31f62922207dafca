/*
 * Forwards every KeyAccess value emitted by the collected flow straight to
 * AppViewModel.applyAccess, one emission at a time.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.KeyAccess
import kotlinx.coroutines.flow.FlowCollector

/** Получает обновления доступа к VPN и передает их во ViewModel. */
internal class AccessCollector(private val viewModel: AppViewModel) : FlowCollector<KeyAccess> {
    override suspend fun emit(value: KeyAccess) {
        viewModel.applyAccess(value)
    }
}
