/*
 * Adapts three builders, each of which takes a captured value plus a runtime scope, to one
 * three-argument callback. In every branch the second argument is cast to d2.o_2 and the third is
 * unboxed from Integer.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.UiState;

/**
 * Three-argument composable lambda (scope, composer, changed flags) over one
 * captured value; {@code kind} selects the content it renders.
 */
public final class ThreeArgScreenRenderer implements v8.q_2 {
	public final int kind;

	/**
	 * Declared Object because kinds 0 and 1 read it as UiState while the default reads it as
	 * w2.z_2. A mismatch throws ClassCastException only when the callback is invoked.
	 */
	public final Object state;

	public ThreeArgScreenRenderer(int kind, Object state) {
		this.kind = kind;
		this.state = state;
	}

	@Override
	public final Object invoke(Object a, Object b, Object c) {
		switch (kind) {
			case 0: {
				f1.w0_2 scope = (f1.w0_2) a;
				d2.o_2 composer = (d2.o_2) b;
				int changed = ((Integer) c).intValue();
				return PagesKt.settingsSitesSwitchEntry((UiState) this.state, scope, composer, changed);
			}
			case 1: {
				f1.w0_2 scope = (f1.w0_2) a;
				d2.o_2 composer = (d2.o_2) b;
				int changed = ((Integer) c).intValue();
				return SheetsKt.sheetContent((UiState) this.state, scope, composer, changed);
			}
			// The default also takes its scope as f1.s_2 rather than f1.w0_2.
			default: {
				f1.s_2 scope = (f1.s_2) a;
				d2.o_2 composer = (d2.o_2) b;
				int changed = ((Integer) c).intValue();
				return SheetsKt.sheetRowContent((w2.z_2) this.state, scope, composer, changed);
			}
		}
	}
}
