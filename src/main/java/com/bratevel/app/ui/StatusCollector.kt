/*
 * Turns each emitted pair of VPN status and service-running flag into one atomic update of the view model's UI
 * state. A shared Ref keeps the previous status between emissions, so an access error forces a
 * silent refresh only when the status changes.
 */
package com.bratevel.app.ui

import com.bratevel.app.vpn.VpnPhase
import com.bratevel.app.vpn.VpnStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal class StatusCollector(
    private val viewModel: AppViewModel,
    private val lastStatus: Ref.ObjectRef<VpnStatus?>
) : FlowCollector<Pair<VpnStatus, Boolean>> {
    override suspend fun emit(value: Pair<VpnStatus, Boolean>) {
        val st: VpnStatus = value.component1()
        val serviceRunning: Boolean = value.component2()
        with(viewModel) {
            _state.update {
                // connectedSince keeps the status timestamp only in the CONNECTED phase and is
                // null otherwise.
                it.copy(
                    vpn = toConnection(st.phase),
                    connectedSince = st.connectedSince.takeIf { st.phase == VpnPhase.CONNECTED },
                    vpnServiceRunning = serviceRunning,
                    vpnLocationId = st.locationId,
                    vpnLocationTitle = st.locationTitle,
                    vpnExitCountryCode = st.exitCountryCode,
                    vpnDetail = detailFor(st.errorCode, st.error),
                )
            }
            // Новый статус с ошибкой доступа (E_STUB_EXPIRED / E_NO_ACCESS) → тихо перезапрашиваем доступ.
            if (st != lastStatus.element &&
                (st.errorCode == "E_STUB_EXPIRED" || st.errorCode == "E_NO_ACCESS")
            ) {
                refreshSilently(force = true)
            }
        }
        // This runs after the comparison, so a repeated equal error status will not refresh again.
        lastStatus.element = st
    }
}
