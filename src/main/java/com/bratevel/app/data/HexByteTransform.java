/*
 * Turns one digest byte into two hex digits for joinToString. The index fixed at construction
 * picks which static body invoke calls, and the result comes back as a CharSequence. DeviceIdentity
 * passes 1 for hex formatting; any other index is refused.
 */
package com.bratevel.app.data;

import kotlin.jvm.functions.Function1;

// Dispatches to the one-argument lambda body selected by index
public final class HexByteTransform implements Function1<Object, CharSequence> {
    public final int index;

    public HexByteTransform(int i) {
        this.index = i;
    }

    @Override
    public final CharSequence invoke(Object obj) {
        int i = this.index;
        return switch (i) {
            case 1 -> DeviceIdentity.toHexByte(((Byte) obj).byteValue());
            default -> throw new IllegalArgumentException("index " + i);
        };
    }
}
