/*
 * Feeds a captured failure or location into the matching BrateVelService status function when
 * invoked with the current VpnStatus.
 */
package com.bratevel.app.vpn;

import v8.l_2;

/**
 * Callback with captured state for BrateVelService; {@code kind} selects which body runs.
 */
public final class FailureDispatchAction implements l_2 {
    public final int kind;
    public final Object payload;

    /**
     * Kind 0 needs a ConnectFailure payload and any other kind a Location; a mismatch fails at the
     * cast in invoke.
     */
    public FailureDispatchAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return BrateVelService.connectFailureStatus((BrateVelService.ConnectFailure) payload, (VpnStatus) obj);
            default:
                return BrateVelService.locationStatus((Location) payload, (VpnStatus) obj);
        }
    }
}
