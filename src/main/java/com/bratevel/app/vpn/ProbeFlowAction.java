/*
 * Binds one long id into one of three invoke bodies. Kind 0 forwards to
 * BrateVelService.disconnectingStatus, kind 1 builds an l2_2 from the argument, and every other
 * kind records an x1.w_2 on the argument.
 */
package com.bratevel.app.vpn;

import c1.l2_2;

import m1.b0_2;

import v8.l_2;

import w2.z_2;

import x1.v_2;

import x3.k_2;
import x3.w_2;

/**
 * Callback with a captured id for BrateVelService; {@code kind} selects which body runs.
 */
public final class ProbeFlowAction implements l_2 {
    public final int kind;
    public final long id;

    public ProbeFlowAction(int kind, long id) {
        this.kind = kind;
        this.id = id;
    }

    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return BrateVelService.disconnectingStatus(id, (VpnStatus) obj);
            case 1: {
                long size = ((t2.d_2) obj).x.d();
                // Same derivation as in ServiceStartAction: the high 32 bits of the packed value
                // are read as a float, then halved. Here that half is also passed into the l2_2.
                float size2 = Float.intBitsToFloat((int) (size >> 32)) / 2.0f;
                z_2 mpaint = x8.a_2.k((t2.d_2) obj, size2);
                long jId = id;
                w2.l_2 maybeToArgbint = new w2.l_2(5, jId);
                return ((t2.d_2) obj).a(new l2_2(size2, mpaint, maybeToArgbint));
            }
            default: {
                w_2 key = x1.x_2.c;
                v_2 anchor = v_2.Middle;
                b0_2 handle = b0_2.Cursor;
                long jId = id;
                x1.w_2 value = new x1.w_2(handle, jId, anchor, true);
                ((k_2) obj).e(key, value);
                return i8.x_2.a;
            }
        }
    }
}
