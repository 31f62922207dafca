/*
 * Holds the result of a Telegram sign-in redirect: the pending login it answers, the returned code
 * and a capability string, all set once in the constructor. toString prints none of them, so
 * logging the object never exposes these values.
 */
package com.bratevel.app.data;

public final class TelegramCallback {
    public static final int $stable = 8;
    private final String capability;
    private final String code;
    private final PendingTelegramLogin pending;

    public TelegramCallback(PendingTelegramLogin pending, String code, String capability) {
        this.pending = pending;
        this.code = code;
        this.capability = capability;
    }

    @Override
    public String toString() {
        return "TelegramCallback(<redacted>)";
    }

    public final PendingTelegramLogin getPending() {
        return this.pending;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getCapability() {
        return this.capability;
    }
}
