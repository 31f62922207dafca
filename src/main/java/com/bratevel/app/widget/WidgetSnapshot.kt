/*
 * Immutable widget readiness and display state, whose needsApp is overwritten by
 * WidgetFallback.apply from its recorded rejection.
 */
package com.bratevel.app.widget

import com.bratevel.app.vpn.VpnPhase

data class WidgetSnapshot(
    val phase: VpnPhase,
    val serviceRunning: Boolean,
    val locationTitle: String? = null,
    val consentCurrent: Boolean = false,
    val hasSubscription: Boolean = false,
    val accessExpired: Boolean = false,
    val permissionGranted: Boolean = false,
    val needsApp: Boolean = false,
    val locationCode: String? = null,
)
