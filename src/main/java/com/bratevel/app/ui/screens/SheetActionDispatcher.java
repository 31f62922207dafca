/*
 * Binds the model to one of fourteen single-argument helpers in SheetsKt so it can be handed out
 * as a no-argument callback. The helper's result is returned as is.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

/** No-argument action over the model; {@code kind} selects the sheet helper it calls. */
public final class SheetActionDispatcher implements v8.a_2 {

	public final int kind;

	public final AppViewModel model;

	public SheetActionDispatcher(AppViewModel model, int kind) {
		this.kind = kind;
		this.model = model;
	}

	@Override
	public final Object invoke() {
		// Kinds 0 to 12 each name one helper. 13 and every value outside 0 to 12, including
		// negatives, reach plansFooterButton, so a new helper needs its own case placed before the
		// default.
		switch (kind) {
			case 0: return SheetsKt.sheetContentPrimary2(model);
			case 1: return SheetsKt.sheetContentAction2(model);
			case 2: return SheetsKt.sheetContentClose(model);
			case 3: return SheetsKt.sheetContentClose2(model);
			case 4: return SheetsKt.sheetContentPrimary(model);
			case 5: return SheetsKt.sheetContentShow(model);
			case 6: return SheetsKt.sheetContentAction(model);
			case 7: return SheetsKt.sheetContentHeader(model);
			case 8: return SheetsKt.sheetContentAccept(model);
			case 9: return SheetsKt.sheetContentOpenAction(model);
			case 10: return SheetsKt.sheetContentOpen(model);
			case 11: return SheetsKt.plansFooterSecondaryAction(model);
			case 12: return SheetsKt.navigateHome(model);
			default: return SheetsKt.plansFooterButton(model);
		}
	}
}
