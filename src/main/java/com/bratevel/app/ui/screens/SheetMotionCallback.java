/*
 * Passes the captured SheetMotion and the single argument to one of four functions. Kind 0 expects
 * an h_2, kind 1 an m4.l_2, and kinds 2 and up a w2 x_2. m4.l_2 is written in full because l_2
 * alone names the imported v8 type.
 */
package com.bratevel.app.ui.screens;

import v8.l_2;

import w2.x_2;

import y0.h_2;

/** Lambda group capturing the sheet motion; {@code kind} selects the target. */
public final class SheetMotionCallback implements l_2 {

    public final int kind;

    public final SheetMotion motion;

    public SheetMotionCallback(SheetMotion sheetMotion, int i) {
        this.kind = i;
        this.motion = sheetMotion;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return SheetMotion$settle$2.syncOffset(this.motion, (h_2) obj);
            case 1:
                return SheetsKt.hostSheetMotion(this.motion, (m4.l_2) obj);
            case 2:
                return SheetsKt.applySheetOffset(this.motion, (x_2) obj);
            default:
                return SheetsKt.hostLambda18(this.motion, (x_2) obj);
        }
    }
}
