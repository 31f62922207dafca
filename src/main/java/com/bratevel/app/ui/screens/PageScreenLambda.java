/*
 * Binds a model and a state to one of two PagesKt settings builders behind a two-argument
 * callback: kind 0 calls settingsAccessEntry and any other value calls settingsSitesEntry. Each
 * call casts the first argument to d2.o_2 and unboxes the second from Integer, and the builder's
 * result is returned as is.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;

/**
 * Two-argument composable lambda over the model and state; {@code kind}
 * selects the settings entry it renders.
 */
public final class PageScreenLambda implements v8.p_2 {

	public final int kind;

	public final AppViewModel model;
	public final UiState state;

	public PageScreenLambda(AppViewModel model, UiState state, int kind) {
		this.kind = kind;
		this.model = model;
		this.state = state;
	}

	@Override
	public final Object invoke(Object a, Object b) {
		switch (kind) {
			case 0: {
				d2.o_2 composer = (d2.o_2) a;
				int changed = ((Integer) b).intValue();
				return PagesKt.settingsAccessEntry(this.model, this.state, composer, changed);
			}
			default: {
				d2.o_2 composer = (d2.o_2) a;
				int changed = ((Integer) b).intValue();
				return PagesKt.settingsSitesEntry(this.model, this.state, composer, changed);
			}
		}
	}
}
