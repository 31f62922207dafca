/*
 * Remembers the readiness state at which a widget command was rejected and flags needsApp on
 * snapshots while that state persists. Any change in phase, running, consent, subscription, expiry
 * or permission drops the remembered rejection.
 */
package com.bratevel.app.widget

import com.bratevel.app.vpn.VpnPhase

class WidgetFallback {
    private data class Stamp(
        val phase: VpnPhase,
        val running: Boolean,
        val consent: Boolean,
        val key: Boolean,
        val expired: Boolean,
        val permission: Boolean,
    )

    private var rejected: Stamp? = null

    @Synchronized
    fun apply(snapshot: WidgetSnapshot): WidgetSnapshot {
        val current = Stamp(
            snapshot.phase,
            snapshot.serviceRunning,
            snapshot.consentCurrent,
            snapshot.hasSubscription,
            snapshot.accessExpired,
            snapshot.permissionGranted,
        )
        val previous = rejected
        // Once a differing snapshot clears it, the flag stays off even if the rejected state later
        // returns.
        if (previous != null && previous != current) {
            rejected = null
        }
        return snapshot.copy(needsApp = rejected != null)
    }

    @Synchronized
    fun recordRejection(snapshot: WidgetSnapshot) {
        rejected = Stamp(
            snapshot.phase,
            snapshot.serviceRunning,
            snapshot.consentCurrent,
            snapshot.hasSubscription,
            snapshot.accessExpired,
            snapshot.permissionGranted,
        )
    }

    /**
     * Lets callers drop the flag without waiting for a differing snapshot.
     */
    @Synchronized
    fun clearForLocalReadinessChange() {
        rejected = null
    }
}
