/*
 * Has two variants fixed by constructor. Kind 0 calls pageHeadEntry with an f_2, two Strings, a
 * flag and two ints. Kind 1 calls invokeRumiRoot with an AppViewModel, a flag, an Insets, an a_2
 * and two ints. Both add the o_2 and unboxed Integer given to invoke. The Object fields change
 * type with kind, so the casts only hold for instances from the matching constructor.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

import d3.f_2;

import d2.o_2;

import v8.a_2;
import v8.p_2;

/** Lambda group; {@code kind} is fixed by the constructor used. */
public final class PagesContentLambda implements p_2 {

    public final int kind;

    public final Object first;

    public final boolean flag;

    public final Object second;

    public final Object third;

    /**
     * For both kinds, firstInt and then secondInt are passed just before the o_2.
     */
    public final int firstInt;

    public final int secondInt;

    public PagesContentLambda(f_2 boxScope, String str, String str2, boolean z, int i, int i2) {
        this.kind = 0;
        this.first = boxScope;
        this.second = str;
        this.third = str2;
        this.flag = z;
        this.firstInt = i;
        this.secondInt = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return PagesKt.pageHeadEntry((f_2) this.first, (String) this.second, (String) this.third, this.flag, this.firstInt, this.secondInt, (o_2) obj, ((Integer) obj2).intValue());
            default:
                return RootKt.invokeRumiRoot((AppViewModel) this.first, this.flag, (Insets) this.second, (a_2) this.third, this.firstInt, this.secondInt, (o_2) obj, ((Integer) obj2).intValue());
        }
    }

    public PagesContentLambda(AppViewModel appViewModel, boolean z, Insets windowInsetsCompat, a_2 action, int i, int i2) {
        this.kind = 1;
        this.first = appViewModel;
        this.flag = z;
        this.second = windowInsetsCompat;
        this.third = action;
        this.firstInt = i;
        this.secondInt = i2;
    }
}
