/*
 * Binds an index to one of three uses behind a no-argument callback. The source is kept untyped so
 * each kind can cast it differently.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

/** No-argument action over an index and one captured source; {@code kind} selects how the index is used. */
public final class IndexedSheetProvider implements v8.a_2 {

	public final int kind;
	public final Object source;
	public final int index;

	/**
	 * Fixes kind 1, which passes the index first and the d2.i1_2 source second to
	 * SheetsKt.sheetIndexState.
	 */
	public IndexedSheetProvider(int index, d2.i1_2 source) {
		this.kind = 1;
		this.index = index;
		this.source = source;
	}

	@Override
	public final Object invoke() {
		switch (kind) {
			case 0: {
				AppViewModel model = (AppViewModel) source;
				int index = this.index;
				return SheetsKt.sheetIndexAction(model, index);
			}
			case 1 : {
				d2.i1_2 source = (d2.i1_2) this.source;
				int index = this.index;
				return SheetsKt.sheetIndexState(index, source);
			}
			// Any kind other than 0 or 1 expects an e2.l0_2 whose field e is an a4.l0_2. It
			// returns the result of d called with the index on that value's b.
			default: {
				int index = this.index;
				return ((a4.l0_2) ((e2.l0_2) source).e).b.d(index);
			}
		}
	}

	public IndexedSheetProvider(int index, int kind, Object source) {
		this.kind = kind;
		this.source = source;
		this.index = index;
	}
}
