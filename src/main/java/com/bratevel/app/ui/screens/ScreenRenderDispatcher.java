/*
 * Binds a state, a model and an index to one of sixteen page and sheet builders, so each can be
 * handed out as a two-argument callback. Every branch casts the first argument to d2.o_2, unboxes
 * the second from Integer, and forwards both after the three captures in state, model, index
 * order, returning the builder's result. The captures are fixed at construction, so one instance
 * always renders the same builder with the same index.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;

/**
 * Two-argument composable lambda over the state, model and an index;
 * {@code kind} selects the screen or sheet part it renders.
 */
public final class ScreenRenderDispatcher implements v8.p_2 {
	/**
	 * Values 0 to 14 each select one builder. 15 and every value outside that range reach
	 * registrationAcceptance.
	 */
	public final int kind;

	public final UiState state;
	public final AppViewModel model;
	/**
	 * Passed unchanged to every builder; nothing here checks its range.
	 */
	public final int index;

	public ScreenRenderDispatcher(UiState state, AppViewModel model, int index, int kind) {
		this.kind = kind;
		this.state = state;
		this.model = model;
		this.index = index;
	}

	@Override
	public final Object invoke(Object a, Object b) {
		// Kinds 0 to 3 go to the home, QR, help and settings page entries, and kind 4 goes to the
		// root header. Kinds 5 to 14 go to device, login and add-device parts of SheetsKt; for
		// example, kind 8 calls loginProgress and kind 12 calls devicesContent.
		switch (kind) {
			case 0: {
				d2.o_2 c = (d2.o_2) a;
				// slot is the unboxed second argument, so a null there throws NullPointerException
				// before any builder runs.
				int slot = ((Integer) b).intValue();
				return HomeKt.homePageWrapper(this.state, this.model, this.index, c, slot);
			}
			case 1: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return PagesKt.qrPageEntry(this.state, this.model, this.index, c, slot);
			}
			case 2: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return PagesKt.helpPageEntry(this.state, this.model, this.index, c, slot);
			}
			case 3: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return PagesKt.settingsPageEntry(this.state, this.model, this.index, c, slot);
			}
			case 4: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return RootKt.invokeHeader(this.state, this.model, this.index, c, slot);
			}
			case 5: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.devicePlacesContent(this.state, this.model, this.index, c, slot);
			}
			case 6: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.devicePlacesHeader(this.state, this.model, this.index, c, slot);
			}
			case 7: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.loginProgressBar(this.state, this.model, this.index, c, slot);
			}
			case 8: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.loginProgress(this.state, this.model, this.index, c, slot);
			}
			case 9: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.loginErrorContent(this.state, this.model, this.index, c, slot);
			}
			case 10: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.devicesContentEmpty(this.state, this.model, this.index, c, slot);
			}
			case 11: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.devicesContent2(this.state, this.model, this.index, c, slot);
			}
			case 12: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.devicesContent(this.state, this.model, this.index, c, slot);
			}
			case 13: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.addDeviceContent(this.state, this.model, this.index, c, slot);
			}
			case 14: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.loginCodeActions(this.state, this.model, this.index, c, slot);
			}
			default: {
				d2.o_2 c = (d2.o_2) a;
				int slot = ((Integer) b).intValue();
				return SheetsKt.registrationAcceptance(this.state, this.model, this.index, c, slot);
			}
		}
	}
}
