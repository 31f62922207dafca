/*
 * Packs three differently shaped calls into one two-argument callback and reuses the untyped slots
 * content, slotB and slotC for whatever each variant needs. Each constructor fixes the variant, so
 * the slot order a constructor takes must match the casts in the branch it selects. Variant 0
 * forwards to SheetsKt.benefitRow and returns its result, variant 1 goes to f1.d_2.a, and variant
 * 2 goes to i1.v_2.b.
 */
package com.bratevel.app.ui.screens;

/**
 * Two-argument composable lambda holding up to three captured references and
 * two ints. {@code variant} selects which composable it forwards them to.
 */
public final class MultiScreenContentLambda implements v8.p_2 {
	public final int variant;

	public final Object content;
	public final Object slotB;
	public final Object slotC;
	public final int intA;
	public final int intB;

	public MultiScreenContentLambda(
		d3.f_2 content,
		String slotB,
		p2.t_2 slotC,
		int intA,
		int intB
	) {
		this.variant = 0;
		this.content = content;
		this.slotB = slotB;
		this.slotC = slotC;
		this.intA = intA;
		this.intB = intB;
	}

	@Override
	public final Object invoke(Object a, Object b) {
		switch (variant) {
			case 0: {
				d3.f_2 scope = (d3.f_2) this.content;
				String text = (String) this.slotB;
				p2.t_2 modifier = (p2.t_2) this.slotC;
				d2.o_2 composer = (d2.o_2) a;
				int changed = ((Integer) b).intValue();
				return SheetsKt.benefitRow(scope, text, modifier, this.intA, this.intB, composer, changed);
			}
			case 1: {
				p2.t_2 modifier = (p2.t_2) this.slotC;
				p2.f_2 icon = (p2.f_2) this.content;
				l2.b_2 title = (l2.b_2) this.slotB;
				d2.o_2 composer = (d2.o_2) a;
				// Variant 1 ORs 1 into intA before passing it through d2.b_2.x and passes intB
				// unchanged. It returns i8.x_2.a instead of the callee's result.
				f1.d_2.a(modifier, icon, title, composer, d2.b_2.x(this.intA | 1), this.intB);
				return i8.x_2.a;
			}
			default: {
				i1.c0_2 iconModel = (i1.c0_2) this.slotB;
				l2.b_2 contentDescription = (l2.b_2) this.slotC;
				d2.o_2 composer = (d2.o_2) a;
				// Variant 2 uses the opposite pairing: intB gets the OR with 1, while intA goes to
				// i1.v_2.b as an ordinary argument after the untyped content.
				int dirty = d2.b_2.x(this.intB | 1);
				i1.v_2.b(this.content, this.intA, iconModel, contentDescription, composer, dirty);
				return i8.x_2.a;
			}
		}
	}

	/**
	 * Always builds variant 2. Any kind other than 0 or 1 would reach the same default branch.
	 */
	public MultiScreenContentLambda(Object content, int intA, i1.c0_2 slotB, l2.b_2 slotC, int intB) {
		this.variant = 2;
		this.content = content;
		this.intA = intA;
		this.slotB = slotB;
		this.slotC = slotC;
		this.intB = intB;
	}

	public MultiScreenContentLambda(p2.t_2 slotC, p2.f_2 content, l2.b_2 slotB, int intA, int intB) {
		this.variant = 1;
		this.slotC = slotC;
		this.content = content;
		this.slotB = slotB;
		this.intA = intA;
		this.intB = intB;
	}
}
