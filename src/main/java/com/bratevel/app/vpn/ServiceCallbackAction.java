/*
 * Carries an id and two untyped slots into one of two BrateVelService status functions, chosen by
 * the kind passed to the constructor.
 */
package com.bratevel.app.vpn;

import v8.l_2;

/**
 * Callback with captured state for BrateVelService; {@code kind} selects which body runs.
 */
public final class ServiceCallbackAction implements l_2 {
    public final int kind;
    public final long id;
    public final Object first;
    public final Object second;

    /**
     * Any kind other than 0 runs the default body, where first must be a BrateVelService and second
     * an l_2. With kind 0 both must be Strings, or invoke throws ClassCastException.
     */
    public ServiceCallbackAction(long id, Object first, Object second, int kind) {
        this.kind = kind;
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                String profileId = (String) first;
                String server = (String) second;
                return BrateVelService.failStatus(id, profileId, server, (VpnStatus) obj);
            }
            default: {
                BrateVelService self = (BrateVelService) first;
                l_2 function = (l_2) second;
                return BrateVelService.updateStatusIfCurrent(id, self, function, (VpnStatus) obj);
            }
        }
    }
}
