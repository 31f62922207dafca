/*
 * A no-argument callback with six untyped slots and a kind. Kind 0 resets drag state and kind 1
 * runs handleBack. Any other kind updates a holder's owner, key, handler and inputs, and
 * re-registers when the owner or key changed.
 */
package com.bratevel.app.ui.components

import com.bratevel.app.ui.AppViewModel
import com.bratevel.app.ui.screens.handleBack
import d2.c3_2
import d2.e1_2
import d2.i1_2
import d2.q1_2
import m2.a_2
import m2.f_2
import m2.g_2
import m2.k_2

class DeferredSceneAction(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
    private val kind: Int,
) : () -> Unit {
    /**
     * This builds kind 1 but stores the launchers out of parameter order. Slot three holds
     * notificationPermissionLauncher, four holds exportDiagnostics, five holds permissionLauncher
     * and six holds splitRequested.
     */
    constructor(
        model: AppViewModel,
        onOpenTunnelSettings: () -> Unit,
        permissionLauncher: i1_2,
        notificationPermissionLauncher: i1_2,
        splitRequested: i1_2,
        exportDiagnostics: i1_2,
    ) : this(model, onOpenTunnelSettings, notificationPermissionLauncher, exportDiagnostics, permissionLauncher, splitRequested, 1)

    override fun invoke() {
        when (kind) {
            0 -> resetDragState(
                first as RocketMotion,
                second as q1_2,
                third as e1_2,
                fourth as e1_2,
                fifth as i1_2,
                sixth as i1_2,
            )
            // handleBack receives permissionLauncher from slot five,
            // notificationPermissionLauncher cast from slot three, splitRequested from slot six
            // and exportDiagnostics from slot four.
            1 -> handleBack(
                first as AppViewModel,
                second as () -> Unit,
                fifth as i1_2,
                third as c3_2,
                sixth as i1_2,
                fourth as i1_2,
            )
            else -> {
                val holder = first as a_2
                val handler = second as k_2
                val owner = third as f_2
                val key = fourth as String
                val inputs = sixth as Array<Any?>
                var changed = false
                // The owner is compared by identity and the key by equals, and a difference in
                // either sets changed.
                if (holder.y !== owner) {
                    holder.y = owner
                    changed = true
                }
                if (holder.R != key) {
                    holder.R = key
                    changed = true
                }
                // The handler, the fifth slot and the inputs are overwritten every time, even when
                // nothing changed.
                holder.x = handler
                holder.S = fifth
                holder.T = inputs
                // A changed owner or key drops the current entry and registers again.
                val entry = holder.U
                // Without an existing entry nothing is dropped or re-registered, even when changed
                // is true.
                if (entry != null && changed) {
                    (entry as g_2).u()
                    holder.U = null
                    holder.b()
                }
            }
        }
    }
}
