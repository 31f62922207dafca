/*
 * Binds a text and the model to one of two SheetsKt helpers. The constructor's parameter order
 * decides which helper is used.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

/** No-argument action passing a captured text to the model through a sheet helper. */
public final class SheetValueProvider implements v8.a_2 {

	public final int kind;
	public final String value;
	public final AppViewModel model;

	/**
	 * Text-first order gives kind 0, which calls sheetValueAction.
	 */
	public SheetValueProvider(String value, AppViewModel model) {
		this.kind = 0;
		this.value = value;
		this.model = model;
	}

	/**
	 * Model-first order gives kind 1, which calls sheetContentEmailCode.
	 */
	public SheetValueProvider(AppViewModel model, String value) {
		this.kind = 1;
		this.model = model;
		this.value = value;
	}

	@Override
	public final Object invoke() {
		// Any kind other than 0 takes the second call.
		if (kind == 0) {
			return SheetsKt.sheetValueAction(model, value);
		}
		return SheetsKt.sheetContentEmailCode(model, value);
	}
}
