/*
 * Pairs a pending Google login with the code returned for it. Both are fixed at construction, and
 * toString prints neither, so logging the object never exposes the code.
 */
package com.bratevel.app.data;

public final class GoogleCallback {
    public static final int $stable = 0;
    private final String code;
    private final PendingGoogleLogin pending;

    public GoogleCallback(PendingGoogleLogin pending, String code) {
        this.pending = pending;
        this.code = code;
    }

    @Override
    public String toString() {
        return "GoogleCallback(<redacted>)";
    }

    public final PendingGoogleLogin getPending() {
        return this.pending;
    }

    public final String getCode() {
        return this.code;
    }
}
