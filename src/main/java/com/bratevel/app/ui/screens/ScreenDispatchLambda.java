/*
 * Routes an x3.x_2 argument and a captured flag to one of five screen functions picked by kind. 0
 * goes to PagesKt, 1 to RootKt and 2 to ServerPickerKt. 3 goes to SheetsKt.planRowSelected, and
 * any other value to SheetsKt.sheetContentPlanList.
 */
package com.bratevel.app.ui.screens;

import v8.Function1;

import x3.x_2;

public final class ScreenDispatchLambda implements Function1 {
    public final int kind;
    public final boolean flag;

    public ScreenDispatchLambda(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override // v8.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return PagesKt.helpFaqStateLabelAction(this.flag, (x_2) obj);
            case 1:
                return RootKt.setSelectedState(this.flag, (x_2) obj);
            case 2:
                return ServerPickerKt.setRefreshLabel(this.flag, (x_2) obj);
            case 3:
                return SheetsKt.planRowSelected(this.flag, (x_2) obj);
            default:
                return SheetsKt.sheetContentPlanList(this.flag, (x_2) obj);
        }
    }
}
