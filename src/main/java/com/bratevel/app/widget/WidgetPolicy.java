/*
 * control checks needsApp first, then whether the service runs, then four setup conditions.
 * normalizedPhase separately resets stale active phases to IDLE.
 */
package com.bratevel.app.widget;

import com.bratevel.app.vpn.VpnPhase;

import kotlin.collections.SetsKt;

/**
 * Pure decision logic. It has no framework dependency; it maps a widget snapshot to one control and phase.
 */
public final class WidgetPolicy {
  public static final int $stable = 0;
  public static final WidgetPolicy INSTANCE = new WidgetPolicy();

  private WidgetPolicy() {
  }

  public final WidgetControl control(WidgetSnapshot snapshot) {
    if (snapshot.getNeedsApp()) {
      return WidgetControl.OPEN;
    } else if (snapshot.getServiceRunning()) {
      switch (snapshot.getPhase()) {
        // Keep Disconnect hidden only while the phase is teardown.
        case DISCONNECTING:
          return WidgetControl.NONE;
        default:
          return WidgetControl.DISCONNECT;
      }
    } else {
      // Any one failing condition (no current consent, no subscription, expired access, no
      // permission) yields OPEN; CONNECT needs all four to pass.
      return !snapshot.getConsentCurrent() ||
              !snapshot.getHasSubscription() ||
              snapshot.getAccessExpired() ||
              !snapshot.getPermissionGranted() ? WidgetControl.OPEN : WidgetControl.CONNECT;
    }
  }

  public final VpnPhase normalizedPhase(WidgetSnapshot snapshot) {
    // A stale active phase must not survive an unavailable service.
    if (!snapshot.getServiceRunning() && SetsKt.setOf(new VpnPhase[]{VpnPhase.CONNECTED, VpnPhase.CONNECTING,
            VpnPhase.RECONNECTING, VpnPhase.DISCONNECTING, VpnPhase.OFFLINE}).contains(snapshot.getPhase())) {
      // Example: a stopped service with phase still CONNECTED gives IDLE; while the service runs,
      // the stored phase is returned unchanged.
      return VpnPhase.IDLE;
    } else {
      return snapshot.getPhase();
    }
  }
}
