/*
 * Holds process-wide VPN state in three state flows: the current `VpnStatus`, whether the service
 * is running, and traffic stats. Writers go through `set`, `setServiceRunning`, `setStats` and
 * `update`, which act on the private mutable flows. Readers only receive read-only views, so only
 * this class can change the values. The static initializer seeds every flow before first use, so
 * collectors always see a value.
 */
package com.bratevel.app.vpn;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class VpnState {

    public static final VpnState INSTANCE = new VpnState();

    /**
     * Each private mutable flow is paired with a public read-only view of the same state.
     */
    private static final MutableStateFlow<Boolean> _serviceRunning;

    private static final MutableStateFlow<TrafficStats> _stats;

    private static final MutableStateFlow<VpnStatus> _status;

    private static final StateFlow<Boolean> serviceRunning;

    private static final StateFlow<TrafficStats> stats;

    private static final StateFlow<VpnStatus> status;

    public static final int $stable;

    private VpnState() {
    }

    /**
     * A one-off snapshot; collect `getStatus` to observe changes.
     */
    public final VpnStatus getCurrent() {
        return _status.getValue();
    }

    public final StateFlow<Boolean> getServiceRunning() {
        return serviceRunning;
    }

    public final StateFlow<TrafficStats> getStats() {
        return stats;
    }

    public final StateFlow<VpnStatus> getStatus() {
        return status;
    }

    /**
     * Replaces the status outright, discarding the previous value; use `update` when the new value
     * is derived from the old one.
     */
    public final void set(VpnStatus status) {
        _status.setValue(status);
    }

    public final void setServiceRunning(boolean running) {
        _serviceRunning.setValue(running);
    }

    public final void setStats(TrafficStats stats) {
        _stats.setValue(stats);
    }

    /**
     * Loops through reading the value, computing `fn`, and compareAndSet until no other writer has
     * changed the value in between. `fn` may therefore run more than once per call and should have
     * no side effects.
     */
    public final void update(Function1<? super VpnStatus, VpnStatus> fn) {
        VpnStatus value;
        do {
            value = _status.getValue();
        } while (!_status.compareAndSet(value, fn.invoke(value)));
    }

    static {
        // The service is reported as stopped until `setServiceRunning(true)` is called.
        _serviceRunning = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        // The wrapper exposes the same flow read-only, so holders of `serviceRunning` cannot emit
        // values.
        serviceRunning = FlowKt.asStateFlow(_serviceRunning);
        _status = StateFlowKt.MutableStateFlow(new VpnStatus(VpnPhase.IDLE, 0L, null, null, null, null, null, null, null, null));
        status = FlowKt.asStateFlow(_status);
        // Traffic counters start at zero.
        _stats = StateFlowKt.MutableStateFlow(new TrafficStats(0L, 0L));
        stats = FlowKt.asStateFlow(_stats);
        $stable = 8;
    }
}
