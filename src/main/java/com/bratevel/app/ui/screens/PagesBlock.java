/*
 * Forwards a captured int, the o_2 and the unboxed Integer to scanLineEntry for kind 0 or to
 * consentText otherwise.
 */
package com.bratevel.app.ui.screens;

import d2.o_2;

import v8.p_2;

/** Lambda group capturing an int; {@code kind} selects the target. */
public final class PagesBlock implements p_2 {

    public final int kind;

    public final int value;

    /**
     * The value comes first and the kind second: new PagesBlock(7, 0) yields kind 0 and calls
     * scanLineEntry(7, ...).
     */
    public PagesBlock(int i, int i2) {
        this.kind = i2;
        this.value = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        o_2 composer = (o_2) obj;
        int intValue = ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                return PagesKt.scanLineEntry(this.value, composer, intValue);
            default:
                return SheetsKt.consentText(this.value, composer, intValue);
        }
    }
}
