/*
 * Serves two calls that share a layout of two booleans and two untyped references. Kind 0, set by
 * the first constructor, reads the references as AppViewModel and UiState and returns the result
 * of PagesKt.settingsAccessRowsEntry. Kind 1, set by the second constructor, reads them as p2.t_2
 * and z1.j1_2, calls z1.k1_2.a and returns i8.x_2.a.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;

/**
 * Two-argument composable lambda over two flags and two captured references;
 * kind 0 renders settings rows, kind 1 a library composable.
 */
public final class PageContentLambda implements v8.p_2 {

	public final int kind;
	public final boolean mediumHidden;
	/**
	 * Declared Object so each constructor can store a different type here. The branch selected by
	 * kind casts it back.
	 */
	public final Object importWarning;
	public final boolean serverHidden;
	/**
	 * Also declared Object: kind 0 reads it as UiState and kind 1 as z1.j1_2.
	 */
	public final Object strh;

	public PageContentLambda(boolean mediumHidden, AppViewModel importWarning, boolean serverHidden, UiState strh) {
		this.kind = 0;
		this.mediumHidden = mediumHidden;
		this.importWarning = importWarning;
		this.serverHidden = serverHidden;
		this.strh = strh;
	}

	@Override
	public final Object invoke(Object composer, Object changed) {
		switch (kind) {
			case 0: {
				AppViewModel model = (AppViewModel) this.importWarning;
				UiState anchor = (UiState) this.strh;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return PagesKt.settingsAccessRowsEntry(
						this.mediumHidden,
						model,
						this.serverHidden,
						anchor,
						composer2,
						changed2);
			}
			default: {
				p2.t_2 modifier = (p2.t_2) this.importWarning;
				z1.j1_2 cardWidth = (z1.j1_2) this.strh;
				d2.o_2 composer2 = (d2.o_2) composer;
				// Kind 1 ignores the incoming second argument and always passes d2.b_2.x(49) as
				// the last value.
				int changedFlags = d2.b_2.x(49);
				z1.k1_2.a(this.mediumHidden, modifier, this.serverHidden, cardWidth, composer2, changedFlags);
				return i8.x_2.a;
			}
		}
	}

	// The trailing int is accepted but not used; this constructor always builds kind 1.
	public PageContentLambda(boolean fileDate, p2.t_2 copyDateFinsh, boolean migrateTime, z1.j1_2 strh, int flags) {
		this.kind = 1;
		this.mediumHidden = fileDate;
		this.importWarning = copyDateFinsh;
		this.serverHidden = migrateTime;
		this.strh = strh;
	}
}
