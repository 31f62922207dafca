/*
 * Routes four untyped references and an int to one of four builders through a single two-argument
 * callback. Kind 0 goes to HomeKt.otherWayWrapper and kind 1 to SheetsKt.sheetContentRoute; both
 * receive flags and the unboxed second argument and return their own result. Kind 2 calls e on the
 * first reference, the default calls z1.i_2.d, and both of those return i8.x_2.a.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.Sheet;
import com.bratevel.app.ui.UiState;

/**
 * Two-argument composable lambda over four captured references and an int;
 * {@code kind} selects the composable they are forwarded to.
 */
public final class NavigationContentLambda implements v8.p_2 {

	public final int kind;
	public final Object first;
	public final Object second;
	public final Object third;
	public final Object fourth;
	public final int flags;

	/**
	 * Always builds kind 3 and stores the values the default branch reads back: first as q4.t_2,
	 * second as l2.b_2, third as p2.t_2 and fourth as the v8.a_2 callback.
	 */
	public NavigationContentLambda(v8.a_2 fourth, p2.t_2 third, q4.t_2 first, l2.b_2 second, int flags) {
		this.kind = 3;
		this.fourth = fourth;
		this.third = third;
		this.first = first;
		this.second = second;
		this.flags = flags;
	}

	@Override
	public final Object invoke(Object composer, Object changed) {
		switch (kind) {
			case 0: {
				String text = (String) this.first;
				d3.f_2 icon = (d3.f_2) this.second;
				p2.t_2 modifier = (p2.t_2) this.third;
				v8.a_2 onClick = (v8.a_2) this.fourth;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return HomeKt.otherWayWrapper(
						text,
						icon,
						modifier,
						onClick,
						this.flags,
						composer2,
						changed2);
			}
			case 1: {
				Sheet navDirection = (Sheet) this.first;
				UiState navEliminated = (UiState) this.second;
				AppViewModel strh = (AppViewModel) this.third;
				v8.a_2 navEliminated2 = (v8.a_2) this.fourth;
				d2.o_2 composer2 = (d2.o_2) composer;
				return SheetsKt.sheetContentRoute(
						navDirection,
						navEliminated,
						strh,
						navEliminated2,
						this.flags,
						composer2,
						((Integer) changed).intValue());
			}
			// Kind 2 passes third and fourth on without casting them, and it never reads the
			// incoming second argument.
			case 2: {
				l2.b_2 heightDp = (l2.b_2) this.first;
				t1.b_2 itemSpacing = (t1.b_2) this.second;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changedFlags = d2.b_2.x(this.flags) | 1;
				heightDp.e(itemSpacing, this.third, this.fourth, composer2, changedFlags);
				return i8.x_2.a;
			}
			// The default reaches every kind above 2 and any negative kind, so a
			// general-constructor instance with such a kind must hold the same slot types as the
			// four-value constructor stores.
			default: {
				v8.a_2 onClick = (v8.a_2) this.fourth;
				p2.t_2 modifier = (p2.t_2) this.third;
				q4.t_2 item = (q4.t_2) this.first;
				l2.b_2 content = (l2.b_2) this.second;
				d2.o_2 composer2 = (d2.o_2) composer;
				z1.i_2.d(onClick, modifier, item, content, composer2, d2.b_2.x(this.flags | 1));
				return i8.x_2.a;
			}
		}
	}

	public NavigationContentLambda(Object first, Object second, Object third, Object fourth, int flags, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.flags = flags;
	}
}
