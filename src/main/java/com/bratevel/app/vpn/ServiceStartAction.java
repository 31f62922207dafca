/*
 * Adapts two BrateVelService operations to the one-argument invoke callback, and the constructor
 * used picks the body. The (flag, token, profileId) constructor sets kind 0, and the (token,
 * callback, flag) constructor sets kind 1.
 */
package com.bratevel.app.vpn;

import com.bratevel.app.ui.components.DispatchLambda;

import v8.l_2;

import w2.z_2;

/**
 * Callback with captured state for BrateVelService; {@code kind} selects which body runs.
 */
public final class ServiceStartAction implements l_2 {
    public final int kind;
    public final long token;
    /**
     * Holds the profile id String for kind 0 and the v8.a_2 callback for kind 1; invoke casts it
     * back according to kind.
     */
    public final Object payload;
    public final boolean flag;

    public ServiceStartAction(boolean flag, long token, String profileId) {
        this.kind = 0;
        this.flag = flag;
        this.token = token;
        this.payload = profileId;
    }

    public ServiceStartAction(long token, v8.a_2 callback, boolean flag) {
        this.kind = 1;
        this.token = token;
        this.payload = callback;
        this.flag = flag;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0: {
                String profileId = (String) payload;
                return BrateVelService.connectingStatus(flag, token, profileId, (VpnStatus) obj);
            }
            default: {
                v8.a_2 callback = (v8.a_2) payload;
                long size = ((t2.d_2) obj).x.d();
                // Takes the high 32 bits of the packed value as float bits and halves them; a high
                // half encoding 48.0f gives 24.0f.
                float size2 = Float.intBitsToFloat((int) (size >> 32)) / 2.0f;
                z_2 mpaint = x8.a_2.k((t2.d_2) obj, size2);
                w2.l_2 maybeToArgbint = new w2.l_2(5, token);
                return ((t2.d_2) obj).a(new DispatchLambda(callback, flag, mpaint, maybeToArgbint, 3));
            }
        }
    }
}
