/*
 * Calls KitKt.vSpace$lambda$0 for caseId 0 and SheetsKt.astronautFaceIcon$lambda$20 otherwise,
 * passing on value, changed, the composer and the unboxed Integer.
 */
package com.bratevel.app.ui.components;

import com.bratevel.app.ui.screens.SheetsKt;

public final class SheetBinaryLambda implements v8.p_2 {
    public final int caseId;
    public final float value;
    public final int changed;

    public SheetBinaryLambda(float value, int changed, int caseId) {
        this.caseId = caseId;
        this.value = value;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object changedArg) {
        // Every nonzero caseId, negatives included, goes to astronautFaceIcon.
        if (this.caseId != 0) {
            return SheetsKt.astronautFaceIcon$lambda$20(this.value, this.changed, (d2.o_2) composer, ((Integer) changedArg).intValue());
        }
        return KitKt.vSpace$lambda$0(this.value, this.changed, (d2.o_2) composer, ((Integer) changedArg).intValue());
    }
}
