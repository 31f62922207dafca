/*
 * Holds process-wide VPN state in three state flows: the current `VpnStatus`, whether the service
 * is running, and traffic stats. Writers go through `set`, `setServiceRunning`, `setStats` and
 * `update`, which act on the private mutable flows. Readers only receive read-only views, so only
 * this class can change the values. The static initializer seeds every flow before first use, so
 * collectors always see a value.
 */
package com.bratevel.app.vpn;

import flow.MutableStateFlow;
import flow.ReadonlyStateFlow;
import flow.StateFlow;
import flow.StateFlowImpl;
import flow.StateFlowKt;

import functions.Function1;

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
        return (VpnStatus) ((StateFlowImpl) _status).getValue();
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
        StateFlowImpl stateFlow = (StateFlowImpl) _status;
        stateFlow.updateState(null, status);
    }

    public final void setServiceRunning(boolean running) {
        Boolean boolValue = Boolean.valueOf(running);
        MutableStateFlow<Boolean> flow = _serviceRunning;
        StateFlowImpl stateFlow = (StateFlowImpl) flow;
        stateFlow.updateState(null, boolValue);
    }

    public final void setStats(TrafficStats stats) {
        StateFlowImpl stateFlow = (StateFlowImpl) _stats;
        stateFlow.updateState(null, stats);
    }

    /**
     * Loops through reading the value, computing `fn`, and compareAndSet until no other writer has
     * changed the value in between. `fn` may therefore run more than once per call and should have
     * no side effects.
     */
    public final void update(Function1<? super VpnStatus, VpnStatus> fn) {
        MutableStateFlow<VpnStatus> flow = _status;
        StateFlowImpl stateFlow;
        Object value;
        do {
            stateFlow = (StateFlowImpl) flow;
            value = stateFlow.getValue();
        } while (!stateFlow.compareAndSet(value, fn.invoke((VpnStatus) value)));
    }

    static {
        // The service is reported as stopped until `setServiceRunning(true)` is called.
        MutableStateFlow<Boolean> serviceRunningFlow = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        _serviceRunning = serviceRunningFlow;
        // The wrapper exposes the same flow read-only, so holders of `serviceRunning` cannot emit
        // values.
        serviceRunning = new ReadonlyStateFlow((StateFlowImpl) serviceRunningFlow);
        MutableStateFlow<VpnStatus> statusFlow = StateFlowKt.MutableStateFlow(new VpnStatus(null, 0L, null, null, null, null, null, null, null, null, 1023, null));
        _status = statusFlow;
        status = new ReadonlyStateFlow((StateFlowImpl) statusFlow);
        // Traffic counters start at zero.
        MutableStateFlow<TrafficStats> statsFlow = StateFlowKt.MutableStateFlow(new TrafficStats(0L, 0L, 3, null));
        _stats = statsFlow;
        stats = new ReadonlyStateFlow((StateFlowImpl) statsFlow);
        $stable = 8;
    }
}
