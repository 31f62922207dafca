/*
 * Forwards the captured enabled flag, self flag and phase, with the y2.e_2 argument, to
 * LunarOrbitKt.drawOrbitTrails on each invocation.
 */
package com.bratevel.app.ui.components;

import y2.e_2;

public final class LunarOrbitLambda implements v8.Function1 {
    public final boolean enabled;
    public final boolean self;
    public final long phase;

    /**
     * size is stored as phase and nightMode as self.
     */
    public LunarOrbitLambda(long size, boolean enabled, boolean nightMode) {
        this.enabled = enabled;
        this.self = nightMode;
        this.phase = size;
    }

    @Override // v8.Function1
    public final Object invoke(Object obj) {
        return LunarOrbitKt.drawOrbitTrails(this.enabled, this.self, this.phase, (e_2) obj);
    }
}
