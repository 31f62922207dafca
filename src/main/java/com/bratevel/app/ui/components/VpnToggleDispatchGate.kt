/*
 * Debounces VPN toggle dispatches. claim keeps the last accepted phase, action and timestamp.
 * dispatch runs its block only when claim accepts the current elapsed-realtime value.
 */
package com.bratevel.app.ui.components

import android.os.SystemClock
import com.bratevel.app.ui.Connection

class VpnToggleDispatchGate {
    private var phase: Connection? = null
    private var action: String? = null
    private var at = Long.MIN_VALUE

    fun claim(phase: Connection, at: Long, action: String = phase.name): Boolean {
        // DISCONNECTING is always rejected and leaves the stored record unchanged.
        if (phase == Connection.DISCONNECTING) return false
        // The same phase and action again within 450 ms is treated as a duplicate tap.
        if (this.phase == phase && this.action == action && at >= this.at && at - this.at < 450L) return false
        // Every accepted claim replaces the record, including one whose timestamp is earlier than
        // the stored one.
        this.phase = phase
        this.action = action
        this.at = at
        return true
    }

    fun dispatch(phase: Connection, action: String, block: () -> Unit) {
        if (claim(phase, SystemClock.elapsedRealtime(), action)) {
            block()
        }
    }
}
