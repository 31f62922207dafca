/*
 * SecretBox that stores text unencrypted: seal and open both return their input unchanged.
 */
package com.bratevel.app.data;

public final class PlainBox implements SecretBox {
    public static final int $stable = 0;

    @Override
    public String open(String packed) {
        return packed;
    }

    @Override
    public String seal(String text) {
        return text;
    }
}
