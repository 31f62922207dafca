/*
 * Replays KitKt.rumiSwitch with the captured enabled flag and flags, plus the composer and the
 * unboxed mask given at call time.
 */
package com.bratevel.app.ui.components;

public final class KitCompositionLambda implements v8.Function2 {

    public final boolean enabled;

    public final int flags;

    public KitCompositionLambda(int flags, boolean z) {
        this.enabled = z;
        this.flags = flags;
    }

    @Override // v8.Function2
    public final Object invoke(Object obj, Object obj2) {
        return KitKt.rumiSwitch(this.enabled, this.flags, (d2.o_2) obj, ((Integer) obj2).intValue());
    }
}
