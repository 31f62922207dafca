/*
 * Holds a flag, an offset and two states, and hands them with the y2.c_2 argument to
 * KitKt.drawToggleTrack on every invocation.
 */
package com.bratevel.app.ui.components;

import d2.c3_2;
import d2.i1_2;

public final class KitOneArgLambda implements v8.Function1 {

    public final boolean enabled;

    public final long offset;

    public final c3_2 startPaint;

    public final c3_2 endPaint;

    /**
     * glyphContent is stored as startPaint and container as endPaint, so swapping the arguments
     * swaps them in the draw call.
     */
    public KitOneArgLambda(boolean z, long offset, i1_2 glyphContent, i1_2 container) {
        this.enabled = z;
        this.offset = offset;
        this.startPaint = glyphContent;
        this.endPaint = container;
    }

    @Override // v8.Function1
    public final Object invoke(Object obj) {
        return KitKt.drawToggleTrack(this.enabled, this.offset, this.startPaint, this.endPaint, (y2.c_2) obj);
    }
}
