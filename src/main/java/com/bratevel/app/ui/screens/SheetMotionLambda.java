/*
 * Has two variants, each fixed by its constructor. Kind 0 calls onSheetVisibility with the flag, a
 * SheetMotion and an i1_2, and kind 1 calls sheetContentSubmit with an AppViewModel, a String and
 * the flag. The untyped first and second fields are cast according to kind.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

import d2.i1_2;

import v8.a_2;

/** Lambda group; {@code kind} is fixed by the constructor used. */
public final class SheetMotionLambda implements a_2 {

    public final int kind;

    public final Object first;

    public final Object second;

    public final boolean flag;

    public SheetMotionLambda(boolean z, SheetMotion sheetMotion, i1_2 mutableState) {
        this.kind = 0;
        this.flag = z;
        this.first = sheetMotion;
        this.second = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SheetsKt$SheetHost$7$1.onSheetVisibility(this.flag, (SheetMotion) this.first, (i1_2) this.second);
            default:
                return SheetsKt.sheetContentSubmit((AppViewModel) this.first, (String) this.second, this.flag);
        }
    }

    /**
     * Sets kind 1, so second holds a String here and is cast back to String in invoke.
     */
    public SheetMotionLambda(AppViewModel appViewModel, String str, boolean z) {
        this.kind = 1;
        this.first = appViewModel;
        this.second = str;
        this.flag = z;
    }
}
