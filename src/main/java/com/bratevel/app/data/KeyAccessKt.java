/*
 * ACTIVE and TRIAL allow connecting, EXPIRED and TRIAL_EXPIRED count as expired, and any other
 * Access value is neither.
 */
package com.bratevel.app.data;

public final class KeyAccessKt {
    public static final boolean canConnect(Access access) {
        return access == Access.ACTIVE || access == Access.TRIAL;
    }

    public static final boolean isExpired(Access access) {
        return access == Access.EXPIRED || access == Access.TRIAL_EXPIRED;
    }
}
