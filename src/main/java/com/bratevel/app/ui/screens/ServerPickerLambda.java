/*
 * Pairs a captured object with the single argument and calls disposeOrbitWebView,
 * applyAnimatedAlpha, sheetHostTitle or deviceRow. Both values are cast by kind; the captured one
 * becomes an l_2, c3_2, Sheet or DeviceDto.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.data.DeviceDto;
import com.bratevel.app.ui.Sheet;

import d2.c3_2;

import v8.l_2;

/** Lambda group with one captured value; {@code kind} selects the target. */
public final class ServerPickerLambda implements l_2 {

    public final int kind;

    public final Object captured;

    public ServerPickerLambda(int i, Object obj) {
        this.kind = i;
        this.captured = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return NightOrbitKt.disposeOrbitWebView((l_2) this.captured, (NightOrbitKt$NightOrbit$3$1$1) obj);
            case 1:
                return ServerPickerKt.applyAnimatedAlpha((c3_2) this.captured, (w2.x_2) obj);
            case 2:
                // Cases 2 and 3 take x3.x_2 and case 1 takes w2.x_2. Both classes are named x_2,
                // so each needs its full name.
                return SheetsKt.sheetHostTitle((Sheet) this.captured, (x3.x_2) obj);
            default:
                return SheetsKt.deviceRow((DeviceDto) this.captured, (x3.x_2) obj);
        }
    }
}
