/*
 * Feeds the same three captures, title, colours and subtitle in that order, into one of two
 * SheetsKt builders. The first runtime argument is cast to v8.p_2 and passed after them. Kind 0
 * selects loginInput and any other value selects searchFieldContent. Both builders receive the
 * second argument as d2.o_2 and the third unboxed from Integer, so a null third argument throws
 * NullPointerException.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.theme.RumiColors;

/**
 * Three-argument composable lambda over two texts and the theme colours;
 * {@code kind} selects the sheet content it renders.
 */
public final class ColorSheetRenderer implements v8.q_2 {
	public final int kind;

	public final String title;
	public final RumiColors colors;
	public final String subtitle;

	public ColorSheetRenderer(String title, RumiColors colors, String subtitle, int kind) {
		this.kind = kind;
		this.title = title;
		this.colors = colors;
		this.subtitle = subtitle;
	}

	@Override
	public final Object invoke(Object content, Object composer, Object changed) {
		switch (kind) {
			case 0: {
				v8.p_2 content2 = (v8.p_2) content;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return SheetsKt.loginInput(
						title,
						colors,
						subtitle,
						content2,
						composer2,
						changed2);
			}
			default: {
				v8.p_2 actionLabel = (v8.p_2) content;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return SheetsKt.searchFieldContent(
						title,
						colors,
						subtitle,
						actionLabel,
						composer2,
						changed2);
			}
		}
	}
}
