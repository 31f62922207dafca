/*
 * Applies a captured Prober.Trace to the incoming VpnStatus, either through the monitor's
 * markConnected (kind 0) or through BrateVelService.connectedStatus (any other kind).
 */
package com.bratevel.app.vpn;

import v8.l_2;

/**
 * Callback with a captured probe trace for BrateVelService; {@code kind} selects which body runs.
 */
public final class TraceMonitorAction implements l_2 {
    public final int kind;
    public final Prober.Trace trace;

    /**
     * The kind argument comes after trace, unlike ProbeFlowAction, where it comes first.
     */
    public TraceMonitorAction(Prober.Trace trace, int kind) {
        this.kind = kind;
        this.trace = trace;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return BrateVelService$startMonitor$1.markConnected(trace, (VpnStatus) obj);
            default:
                return BrateVelService.connectedStatus(trace, (VpnStatus) obj);
        }
    }
}
