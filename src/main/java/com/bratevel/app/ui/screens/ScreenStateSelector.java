/*
 * Adapts two UiState-driven builders to a one-argument callback. The argument is cast to x3.x_2
 * and passed with the captured state: kind 0 sends it to PagesKt.pageStateBlock and any other kind
 * to SheetsKt.sheetStateBlock.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.UiState;

/**
 * One-argument lambda over the captured {@link UiState}; {@code kind} picks
 * the page handler (0) or the sheet handler.
 */
public final class ScreenStateSelector implements v8.l_2 {
	public final int kind;

	public final UiState state;

	public ScreenStateSelector(UiState state, int kind) {
		this.kind = kind;
		this.state = state;
	}

	@Override
	public final Object invoke(Object receiver) {
		switch (kind) {
			case 0:
				return PagesKt.pageStateBlock(state, (x3.x_2) receiver);
			default:
				return SheetsKt.sheetStateBlock(state, (x3.x_2) receiver);
		}
	}
}
