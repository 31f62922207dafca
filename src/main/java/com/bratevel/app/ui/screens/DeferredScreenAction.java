/*
 * Wraps one of three deferred operations behind a no-argument callback and holds its four inputs
 * as untyped slots that each branch casts back. Kind 0 hands the slots to HomeKt.dispatchVpnToggle
 * and kind 1 hands them to the PagesKt help helper. Any other kind treats them as animation inputs
 * and returns i8.x_2.a.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;
import com.bratevel.app.ui.components.VpnToggleDispatchGate;

/**
 * No-argument action over four captured values. Kinds 0 and 1 forward them to
 * screen helpers; any other kind rebuilds an animation when its values change.
 */
public final class DeferredScreenAction implements v8.a_2 {
	public final int kind;

	public final Object first;
	public final Object second;
	public final Object third;
	public final Object fourth;

	/**
	 * Fixes kind 1. The slot order matches the casts in that branch: first and second are the two
	 * d2.i1_2 values, third is the text and fourth is the model.
	 */
	public DeferredScreenAction(String text, AppViewModel model, d2.i1_2 firstState, d2.i1_2 secondState) {
		this.kind = 1;
		this.third = text;
		this.fourth = model;
		this.first = firstState;
		this.second = secondState;
	}

	@Override
	public final Object invoke() {
		switch (kind) {
			case 0: return HomeKt.dispatchVpnToggle(
					(VpnToggleDispatchGate) first,
					(UiState) second,
					(String) third,
					(AppViewModel) fourth);
			case 1: {
				return PagesKt.helpSendTelegramAction(
						(String) third,
						(AppViewModel) fourth,
						(d2.i1_2) first,
						(d2.i1_2) second);
			}
			// The default needs Float values in first and third. Any other type throws
			// ClassCastException, and a null first throws NullPointerException at equals.
			default: {
				Float targetValue = (Float) first;
				y0.b0_2 state = (y0.b0_2) second;
				Float initialValue = (Float) third;
				y0.a0_2 spec = (y0.a0_2) fourth;
				// Rebuild the animation only when either captured value changed
				if (!targetValue.equals(state.x) || !initialValue.equals(state.y)) {
					// Both values are stored before the rebuild, so a later call with the same
					// pair, for example 1.0f and 0.0f again, compares equal and skips it. Boxed
					// Floats holding the same value also count as unchanged.
					state.x = targetValue;
					state.y = initialValue;
					state.S = new y0.x0_2(spec, y0.d_2.j, targetValue, initialValue, null);
					state.W.b.setValue(Boolean.TRUE);
					state.T = false;
					state.U = true;
				}
				// Returns i8.x_2.a whether or not anything was rebuilt.
				return i8.x_2.a;
			}
		}
	}

	public DeferredScreenAction(Object first, Object second, Object third, Object fourth, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}
}
