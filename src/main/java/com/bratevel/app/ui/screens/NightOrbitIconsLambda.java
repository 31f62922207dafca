/*
 * Hands one captured object and the incoming o_2 and Integer to either scaffoldNightOrbitIcons or
 * helpSupportCardEntry. The captured value is stored as Object and cast by kind: a_2 for kind 0
 * and i1_2 for every other value.
 */
package com.bratevel.app.ui.screens;

import d2.i1_2;
import d2.o_2;

import v8.a_2;
import v8.p_2;

/** Lambda group with one captured value; {@code kind} selects the target. */
public final class NightOrbitIconsLambda implements p_2 {

    public final int kind;

    public final Object captured;

    /**
     * Kind comes first here, followed by the captured value.
     */
    public NightOrbitIconsLambda(int i, Object obj) {
        this.kind = i;
        this.captured = obj;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return NightOrbitIconsKt.scaffoldNightOrbitIcons((a_2) this.captured, (o_2) obj, ((Integer) obj2).intValue());
            default:
                return PagesKt.helpSupportCardEntry((i1_2) this.captured, (o_2) obj, ((Integer) obj2).intValue());
        }
    }
}
