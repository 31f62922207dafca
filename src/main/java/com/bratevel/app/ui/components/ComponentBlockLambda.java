/*
 * Captures the arguments of one of two composable calls and replays them when invoked with a
 * composer and an Integer change mask. The constructor that ran fixes kind: 0 forwards text, click
 * action, modifier, two f_2 values, two dimensions, flag and masks to KitKt.textAction and returns
 * its result; 1 calls a on the captured w0_2 receiver and returns Unit.INSTANCE. The untyped
 * fields hold either branch's objects, so each branch casts them back to the types its constructor
 * accepted.
 */
package com.bratevel.app.ui.components;

import d3.f_2;

import i8.Unit;

import w2.o0_2;

import compose.content.w0_2;
import compose.content.w1_2;

public final class ComponentBlockLambda implements v8.Function2 {
    /**
     * Set only by the constructors, 0 for the String one and 1 for the w0_2 one; invoke relies on
     * it to pick casts that match what was stored.
     */
    public final int kind;
    public final Object target;
    public final Object second;
    public final p2.t_2 modifier;
    public final Object third;
    public final Object fourth;
    public final float firstDimension;
    public final float secondDimension;
    public final boolean flag;
    public final int changed;
    public final int defaults;

    public ComponentBlockLambda(String text, v8.Function0 onClick, p2.t_2 modifier, f_2 leading, f_2 trailing, float firstDimension, float secondDimension, boolean flag, int changed, int defaults) {
        this.kind = 0;
        this.target = text;
        this.second = onClick;
        this.modifier = modifier;
        this.third = leading;
        this.fourth = trailing;
        this.firstDimension = firstDimension;
        this.secondDimension = secondDimension;
        this.flag = flag;
        this.changed = changed;
        this.defaults = defaults;
    }

    public ComponentBlockLambda(w0_2 receiver, boolean flag, d1.k_2 second, p2.t_2 modifier, w1_2 third, o0_2 fourth, float firstDimension, float secondDimension, int changed, int defaults) {
        this.kind = 1;
        this.target = receiver;
        this.flag = flag;
        this.second = second;
        this.modifier = modifier;
        this.third = third;
        this.fourth = fourth;
        this.firstDimension = firstDimension;
        this.secondDimension = secondDimension;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // v8.Function2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return KitKt.textAction((String) this.target, (v8.Function0) this.second, this.modifier, (f_2) this.third, (f_2) this.fourth, this.firstDimension, this.secondDimension, this.flag, this.changed, this.defaults, (d2.o_2) obj, ((Integer) obj2).intValue());
            default:
                ((Integer) obj2).getClass();
                ((w0_2) this.target).a(this.flag, (d1.k_2) this.second, this.modifier, (w1_2) this.third, (o0_2) this.fourth, this.firstDimension, this.secondDimension, (d2.o_2) obj, d2.b_2.x(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
        }
    }
}
