/*
 * A no-argument callback. For kind 0 it finishes a drag through DragCallbacks.onDragEnd. Otherwise
 * it sends the stored phase, action and block through dispatchToggle with a VpnToggleDispatchGate.
 */
package com.bratevel.app.ui.components

import com.bratevel.app.ui.Connection
import d2.c3_2
import j3.x_2
import k3.d_2
import kotlin.jvm.internal.r_2

class ToggleActionRunner(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> DragCallbacks.onDragEnd(
                first as r_2,
                second as x_2,
                third as d_2,
                fourth as c3_2,
            )
            else -> dispatchToggle(
                first as VpnToggleDispatchGate,
                second as Connection,
                third as String,
                fourth as () -> Unit,
            )
        }
    }
}
