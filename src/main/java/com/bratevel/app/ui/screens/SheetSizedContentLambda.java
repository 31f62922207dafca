/*
 * Adapts four sheet composables in SheetsKt to one two-argument callback type. The state, model,
 * two float sizes and an int are fixed at construction, and each call supplies only the two
 * runtime arguments. The first argument is cast to d2.o_2 and the second is unboxed from Integer,
 * so a null second argument throws NullPointerException before any composable runs.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;

/**
 * Two-argument composable lambda over a sheet's state, model and sizes.
 * {@code kind} selects the sheet composable it forwards to.
 */
public final class SheetSizedContentLambda implements v8.p_2 {
	public final int kind;

	public final UiState state;
	public final AppViewModel model;
	public final float startDp;
	public final float endDp;
	public final int flags;

	public SheetSizedContentLambda(UiState state, AppViewModel model, float startDp, float endDp, int flags, int kind) {
		this.kind = kind;
		this.state = state;
		this.model = model;
		this.startDp = startDp;
		this.endDp = endDp;
		this.flags = flags;
	}

	@Override
	public final Object invoke(Object a, Object b) {
		// Kinds 0, 1 and 2 pick sheetHostContent, sheetHost and sheetHostOverlay. Every other
		// value, including negatives, falls to plansFooter.
		switch (kind) {
			case 0: {
				d2.o_2 composer = (d2.o_2) a;
				int changed = ((Integer) b).intValue();
				return SheetsKt.sheetHostContent(state, model, startDp, endDp, flags, composer, changed);
			}
			case 1: {
				d2.o_2 composer = (d2.o_2) a;
				int changed = ((Integer) b).intValue();
				return SheetsKt.sheetHost(state, model, startDp, endDp, flags, composer, changed);
			}
			case 2: {
				d2.o_2 composer = (d2.o_2) a;
				int changed = ((Integer) b).intValue();
				return SheetsKt.sheetHostOverlay(state, model, startDp, endDp, flags, composer, changed);
			}
			default: {
				d2.o_2 composer = (d2.o_2) a;
				int changed = ((Integer) b).intValue();
				return SheetsKt.plansFooter(state, model, startDp, endDp, flags, composer, changed);
			}
		}
	}
}
