/*
 * Packs four calls of different shapes into one two-argument callback and reuses the untyped state
 * and action slots for whatever each kind needs. Kinds 0 and 1 pass flags and the unboxed second
 * argument to HomeKt.locationCardWrapper and PagesKt.manualPageEntry and return their result.
 * Kinds 2 and 3 pass flags with 1 ORed in through d2.b_2.x, call x8.a_2.e or v6.a_2.e, and return
 * i8.x_2.a.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;

/**
 * Two-argument composable lambda over two captured references, a flag and an
 * int; {@code kind} selects the composable they are forwarded to.
 */
public final class TwoArgScreenRenderer implements v8.p_2 {

	public final int kind;
	public final Object state;
	public final Object action;
	public final boolean showSecondaryAction;
	public final int flags;

	/**
	 * Always builds kind 0, with a v8.a_2 callback stored in action.
	 */
	public TwoArgScreenRenderer(UiState state, boolean showSecondaryAction, v8.a_2 action, int flags) {
		this.kind = 0;
		this.state = state;
		this.showSecondaryAction = showSecondaryAction;
		this.action = action;
		this.flags = flags;
	}

	@Override
	public final Object invoke(Object composer, Object changed) {
		switch (kind) {
			case 0: {
				UiState state = (UiState) this.state;
				v8.a_2 action = (v8.a_2) this.action;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return HomeKt.locationCardWrapper(
						state,
						this.showSecondaryAction,
						action,
						this.flags,
						composer2,
						changed2);
			}
			// Kind 1 reads action as an AppViewModel rather than a callback and passes the boolean
			// before flags.
			case 1: {
				UiState state = (UiState) this.state;
				AppViewModel action = (AppViewModel) this.action;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return PagesKt.manualPageEntry(
						state,
						action,
						this.showSecondaryAction,
						this.flags,
						composer2,
						changed2);
			}
			// Kind 2 reads state as p2.t_2 and passes the boolean after the callback.
			case 2: {
				p2.t_2 modifier = (p2.t_2) this.state;
				v8.a_2 value = (v8.a_2) this.action;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changedFlags = d2.b_2.x(this.flags | 1);
				x8.a_2.e(modifier, value, this.showSecondaryAction, composer2, changedFlags);
				return i8.x_2.a;
			}
			// The default reaches kind 3 and every value outside 0 to 2. It casts state to l4.j_2
			// and action to x1.m0_2.
			default: {
				l4.j_2 imageSource = (l4.j_2) this.state;
				x1.m0_2 imageOptions = (x1.m0_2) this.action;
				d2.o_2 composer2 = (d2.o_2) composer;
				int changedFlags = d2.b_2.x(this.flags | 1);
				v6.a_2.e(this.showSecondaryAction, imageSource, imageOptions, composer2, changedFlags);
				return i8.x_2.a;
			}
		}
	}

	public TwoArgScreenRenderer(Object state, Object action, boolean showSecondaryAction, int flags, int kind) {
		this.kind = kind;
		this.state = state;
		this.action = action;
		this.showSecondaryAction = showSecondaryAction;
		this.flags = flags;
	}

	/**
	 * Always builds kind 3. The boolean is taken first here, and the default passes it to v6.a_2.e
	 * ahead of the two references.
	 */
	public TwoArgScreenRenderer(boolean showSecondaryAction, l4.j_2 state, x1.m0_2 action, int flags) {
		this.kind = 3;
		this.showSecondaryAction = showSecondaryAction;
		this.state = state;
		this.action = action;
		this.flags = flags;
	}
}
