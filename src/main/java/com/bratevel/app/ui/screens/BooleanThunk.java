/*
 * Returns one of four values when invoked with no arguments and captures nothing. It returns
 * SheetMotion.emptyAction, the results of isReduceMotion or isMotionActive, or sheetContentEmpty
 * for kind 3 and above.
 */
package com.bratevel.app.ui.screens;

import v8.a_2;

/** Lambda group without captured values; {@code kind} selects the target. */
public final class BooleanThunk implements a_2 {

    public final int kind;

    public BooleanThunk(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SheetMotion.emptyAction();
            case 1:
                // The boolean is boxed with Boolean.valueOf because invoke returns Object.
                return Boolean.valueOf(RootKt.isReduceMotion());
            case 2:
                return Boolean.valueOf(RootKt.isMotionActive());
            default:
                return SheetsKt.sheetContentEmpty();
        }
    }
}
