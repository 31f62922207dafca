/*
 * Binds the model to one of two handlers behind a one-argument callback. Kind 0 casts the argument
 * to String and calls PagesKt.qrResultAction; any other value casts it to Page and calls
 * RootKt.navigateTo. The handler's result is returned.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.Page;

/** One-argument lambda over the model: kind 0 handles a text result, any other kind a page. */
public final class PageRouteHandler implements v8.l_2 {
	public final int kind;

	public final AppViewModel model;

	public PageRouteHandler(AppViewModel model, int kind) {
		this.kind = kind;
		this.model = model;
	}

	@Override
	public final Object invoke(Object value) {
		switch (kind) {
			case 0: return PagesKt.qrResultAction(this.model, (String) value);
			default: return RootKt.navigateTo(this.model, (Page) value);
		}
	}
}
