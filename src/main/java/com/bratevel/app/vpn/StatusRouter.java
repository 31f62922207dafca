/*
 * Routes one VpnStatus, String, y_2 or Byte argument to a fixed static helper chosen by kind. An
 * instance holds no state beyond that number, so it can be reused.
 */
package com.bratevel.app.vpn;

import u9.y_2;

import v8.l_2;

/**
 * Stateless callbacks for BrateVelService and its helpers; {@code kind} selects which one runs.
 */
public final class StatusRouter implements l_2 {
    public final int kind;

    /**
     * Kinds 0 to 11 each have their own case; any larger or negative kind runs formatHexByte.
     */
    public StatusRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        // The argument type depends on kind: 4 expects a String, 11 a y_2, the default a Byte, and
        // the rest a VpnStatus. Any other type throws ClassCastException.
        switch (kind) {
            case 0:
                return BrateVelService$onNetworkChanged$1.toReconnecting((VpnStatus) obj);
            case 1:
                return BrateVelService$onStartCommand$1.toReconnecting((VpnStatus) obj);
            case 2:
                return BrateVelService$registerNetworkMonitor$cb$1$onLost$2.toOffline((VpnStatus) obj);
            case 3:
                return BrateVelService$startMonitor$1.markReconnecting((VpnStatus) obj);
            case 4:
                return Prober.parseKeyValue((String) obj);
            case 5:
                return BrateVelService.establishDeniedStatus((VpnStatus) obj);
            case 6:
                return BrateVelService.offlineStatus((VpnStatus) obj);
            case 7:
                return BrateVelService.idleStatus((VpnStatus) obj);
            case 8:
                return BrateVelService.deniedStatus((VpnStatus) obj);
            case 9:
                return ((BrateVelService.Companion) null).resetStatusQuiet((VpnStatus) obj);
            case 10:
                return ((BrateVelService.Companion) null).resetStatus((VpnStatus) obj);
            case 11:
                return SubscriptionConfigs.remarksOf((y_2) obj);
            default:
                return SubscriptionConfigs.formatHexByte((Byte) obj);
        }
    }
}
