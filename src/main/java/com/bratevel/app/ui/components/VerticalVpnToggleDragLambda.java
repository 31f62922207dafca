/*
 * Adapts a two-argument callback to onDrag by passing the captured size state, drag state and
 * callback, with the j3.t_2 argument and the Float argument unboxed to float.
 */
package com.bratevel.app.ui.components;

import d2.c3_2;

import j3.x_2;

import k3.d_2;

public final class VerticalVpnToggleDragLambda implements v8.Function2 {

    public final d_2 sizeState;

    public final x_2 dragState;

    public final c3_2 callback;

    public VerticalVpnToggleDragLambda(d_2 sizeState, x_2 dragState, c3_2 callback) {
        this.sizeState = sizeState;
        this.dragState = dragState;
        this.callback = callback;
    }

    @Override // v8.Function2
    public final Object invoke(Object obj, Object obj2) {
        return VerticalVpnToggleKt$VerticalVpnToggle$drag$1$1.onDrag(this.sizeState, this.dragState, this.callback, (j3.t_2) obj, ((Float) obj2).floatValue());
    }
}
