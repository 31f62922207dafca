/*
 * Lets five composable renderers share one Function2 class, each receiving the captured label and
 * size plus the composer and the unboxed mask. kind chooses the target: 0 to 2 go to the three
 * KitKt country icon functions, 3 goes to SheetsKt.countryIconSheetContent, and any other value
 * goes to SheetsKt.sheetHeading.
 */
package com.bratevel.app.ui.components;

import com.bratevel.app.ui.screens.SheetsKt;

public final class ComponentDispatchLambda implements v8.Function2 {
    public final int kind;
    public final String label;
    public final int size;

    /**
     * Parameters arrive as size, kind, label, which is not the order the fields are declared in.
     */
    public ComponentDispatchLambda(int size, int kind, String label) {
        this.kind = kind;
        this.label = label;
        this.size = size;
    }

    @Override // v8.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The mask is unboxed before the switch, so a null or non-Integer second argument fails
        // for every kind.
        int intValue = ((Integer) obj2).intValue();
        switch (this.kind) {
            case 0:
                return KitKt.countryIconPrimary(this.label, this.size, (d2.o_2) obj, intValue);
            case 1:
                return KitKt.countryIconSecondary(this.label, this.size, (d2.o_2) obj, intValue);
            case 2:
                return KitKt.countryIconTertiary(this.label, this.size, (d2.o_2) obj, intValue);
            case 3:
                return SheetsKt.countryIconSheetContent(this.label, this.size, (d2.o_2) obj, intValue);
            default:
                return SheetsKt.sheetHeading(this.label, this.size, (d2.o_2) obj, intValue);
        }
    }
}
