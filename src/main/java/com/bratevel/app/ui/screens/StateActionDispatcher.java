/*
 * Binds a model and a state to one of seven helpers in HomeKt, PagesKt and SheetsKt, so the pair
 * can be handed out as a no-argument callback. Both values are fixed at construction and passed on
 * every call in model-then-state order.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;

/**
 * No-argument action over the model and the current state; {@code kind}
 * selects the screen helper it calls.
 */
public final class StateActionDispatcher implements v8.a_2 {

	public final int kind;
	public final AppViewModel model;
	public final UiState state;

	public StateActionDispatcher(AppViewModel model, UiState state, int kind) {
		this.kind = kind;
		this.model = model;
		this.state = state;
	}

	@Override
	public final Object invoke() {
		// Kinds 0 to 5 each name one helper. Any other value, including negatives, falls to
		// plansFooterAction.
		switch (kind) {
			case 0: { UiState st = this.state; return HomeKt.retryImportOrManual(this.model, st); }
			case 1: { UiState st = this.state; return HomeKt.syncOrOpenLogin(this.model, st); }
			case 2: { return PagesKt.manualImportAction(this.model, this.state); }
			case 3: { return SheetsKt.devicePlacesSection(this.model, this.state); }
			case 4: { return SheetsKt.devicePlacesList(this.model, this.state); }
			case 5: { return SheetsKt.loginCodeActionsSubmit(this.model, this.state); }
			default: { UiState st = this.state; return SheetsKt.plansFooterAction(this.model, st); }
		}
	}

	/**
	 * Builds the same object as the other constructor; only the parameter order differs.
	 */
	public StateActionDispatcher(UiState state, AppViewModel model, int kind) {
		this.kind = kind;
		this.state = state;
		this.model = model;
	}
}
