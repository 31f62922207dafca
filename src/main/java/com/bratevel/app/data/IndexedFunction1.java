/*
 * Lets many single-argument callbacks share one class. The index fixed at construction picks which
 * static body invoke calls, and the result comes back as Object. DeviceIdentity passes 1 for hex
 * formatting and ModelsKt passes 4 for its JSON setup. Any index outside 0 to 7 reaches
 * formatByte.
 */
package com.bratevel.app.data;

import u9.i_2;

import v8.l_2;

// Dispatches to the one-argument lambda body selected by index
public final class IndexedFunction1 implements l_2 {
    public final int index;

    public IndexedFunction1(int i) {
        this.index = i;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.index;
        return switch (i) {
            case 0 -> ((ConnectionCountry.Companion) null).isLocationLine((String) obj);
            case 1 -> DeviceIdentity.toHexByte(((Byte) obj).byteValue());
            case 2 -> EmailCodeStore.configureJson((i_2) obj);
            case 3 -> GoogleLoginBridge.configureJson((i_2) obj);
            case 4 -> ModelsKt.configureRumiJson((i_2) obj);
            case 5 -> NativeTargetStore.configureJson((i_2) obj);
            case 6 -> PendingLoginStore.configureJson((i_2) obj);
            case 7 -> TelegramLoginBridge.configureStrictJson((i_2) obj);
            default -> TelegramLoginBridge.Companion.formatByte(((Byte) obj).byteValue());
        };
    }
}
