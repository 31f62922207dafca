/*
 * Composable callback that calls KitKt.pageIcon$lambda$4 with target as f_2 for caseId 0, and
 * PagesKt.footnoteEntry$lambda$11 with target as a String for any other caseId.
 */
package com.bratevel.app.ui.components;

import com.bratevel.app.ui.screens.PagesKt;

import d3.f_2;

public final class PageBinaryLambda implements v8.p_2 {
    public final int caseId;
    public final Object target;
    public final float value;
    public final int changed;
    public final int defaults;

    public PageBinaryLambda(Object target, float value, int changed, int defaults, int caseId) {
        this.caseId = caseId;
        this.target = target;
        this.value = value;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedArg) {
        int caseId = this.caseId;
        // changedArg is unboxed before the switch, so a null value throws before any case is
        // chosen. value, changed and defaults are passed through unchanged.
        int intValue = ((Integer) changedArg).intValue();
        Object target = this.target;
        float value = this.value;
        int changed = this.changed;
        int defaults = this.defaults;
        switch (caseId) {
            case 0:
                return KitKt.pageIcon$lambda$4((f_2) target, value, changed, defaults, (d2.o_2) composer, intValue);
            default:
                return PagesKt.footnoteEntry$lambda$11((String) target, value, changed, defaults, (d2.o_2) composer, intValue);
        }
    }
}
