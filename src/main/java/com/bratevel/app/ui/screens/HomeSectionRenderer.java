/*
 * Forwards a colour stored as a long, a float scale and three ints to one of two HomeKt builders
 * through a two-argument callback. Kind 0 calls spinnerWrapper and any other value calls
 * spinnerAt. Both receive the same five captures in the same order, then the first argument as
 * d2.o_2 and the second unboxed from Integer.
 */
package com.bratevel.app.ui.screens;

/**
 * Two-argument composable lambda over a colour, a scale and three ints;
 * {@code kind} selects the home composable it renders.
 */
public final class HomeSectionRenderer implements v8.p_2 {

	public final int kind;

	public final long color;
	public final float scale;
	public final int intA;
	public final int intB;
	public final int intC;

	/**
	 * Parameter a is stored in color and b in scale.
	 */
	public HomeSectionRenderer(long a, float b, int intA, int intB, int intC, int kind) {
		this.kind = kind;
		this.color = a;
		this.scale = b;
		this.intA = intA;
		this.intB = intB;
		this.intC = intC;
	}

	@Override
	public final Object invoke(Object composer, Object changed) {
		switch (kind) {
			case 0: {
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return HomeKt.spinnerWrapper(
						this.color,
						this.scale,
						this.intA,
						this.intB,
						this.intC,
						composer2,
						changed2);
			}
			default: {
				d2.o_2 composer2 = (d2.o_2) composer;
				int changed2 = ((Integer) changed).intValue();
				return HomeKt.spinnerAt(
						this.color,
						this.scale,
						this.intA,
						this.intB,
						this.intC,
						composer2,
						changed2);
			}
		}
	}
}
