/*
 * Holds fifteen values captured at construction and, on each call, forwards them with the three
 * runtime arguments to HomeKt.homePageBody, returning its result. The first argument is cast to
 * f1.s_2, the second to d2.o_2, and the third is unboxed from Integer, so a null third argument
 * throws NullPointerException. Every value is read from a final field, so repeated calls on one
 * instance pass the same captures.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.HomeCopy;
import com.bratevel.app.ui.UiState;
import com.bratevel.app.ui.components.VpnToggleDispatchGate;
import com.bratevel.app.ui.theme.RumiColors;

/** Three-argument composable lambda that renders the home page body from its captures. */
public final class HomeScreenRenderer implements v8.q_2 {
	public final UiState state;
	public final AppViewModel model;
	public final String statusText;
	public final HomeCopy copy;
	public final boolean isActive;
	public final d1.k_2 controller;
	public final VpnToggleDispatchGate dispatchGate;
	public final String subtitle;
	public final long durationMs;
	public final boolean showBanner;
	public final boolean enabled;
	public final Long limit;
	public final RumiColors colors;
	public final boolean compact;
	public final d2.c3_2 stateHolder;

	/**
	 * The last parameter is declared d2.i1_2 but stored in a d2.c3_2 field, so d2.i1_2 must be
	 * assignable to d2.c3_2 for the assignment to compile.
	 */
	public HomeScreenRenderer(UiState state, AppViewModel model, String statusText, HomeCopy copy, boolean isActive, d1.k_2 controller, VpnToggleDispatchGate dispatchGate, String subtitle, long durationMs, boolean showBanner, boolean enabled, Long limit, RumiColors colors, boolean compact, d2.i1_2 stateHolder) {
		this.state = state;
		this.model = model;
		this.statusText = statusText;
		this.copy = copy;
		this.isActive = isActive;
		this.controller = controller;
		this.dispatchGate = dispatchGate;
		this.subtitle = subtitle;
		this.durationMs = durationMs;
		this.showBanner = showBanner;
		this.enabled = enabled;
		this.limit = limit;
		this.colors = colors;
		this.compact = compact;
		this.stateHolder = stateHolder;
	}

	@Override
	public final Object invoke(Object $this$$receiver, Object composer4, Object changed$b$2$1) {
		f1.s_2 $this$$receiver2 = (f1.s_2) $this$$receiver;
		d2.o_2 composer5 = (d2.o_2) composer4;
		int changed$b$2$1$int = ((Integer) changed$b$2$1).intValue();
		int $changed = changed$b$2$1$int;
		// The locals only rename fields. The call below takes them in constructor order:
		// showBanner arrives as previous, durationMs as startMs, enabled as connectedProgress and
		// limit as finalTs.
		boolean previous = this.showBanner;
		long startMs = this.durationMs;
		boolean connectedProgress = this.enabled;
		Long finalTs = this.limit;
		String statusText = this.statusText;
		d1.k_2 controller = this.controller;
		VpnToggleDispatchGate dispatchGate = this.dispatchGate;
		boolean isActive = this.isActive;
		String subtitle = this.subtitle;
		HomeCopy copy = this.copy;
		RumiColors colors = this.colors;
		AppViewModel model = this.model;
		UiState state = this.state;
		boolean compact = this.compact;
		d2.c3_2 stateHolder = this.stateHolder;
		// limit is a boxed Long and is passed as is, so a null reaches homePageBody unchanged.
		return HomeKt.homePageBody(
				state, model, statusText, copy, isActive, controller, dispatchGate, subtitle,
				startMs, previous, connectedProgress, finalTs, colors, compact, stateHolder,
				$this$$receiver2, composer5, $changed);
	}
}
