/*
 * Captures the model, a NativeTarget, a text value and a payload, and on invoke runs one of three
 * routines chosen by the selector: key import, signed-in account sync or tribute purchase resume.
 * The two constructors fix which payload type can reach which branch.
 */
package com.bratevel.app.ui;

import com.bratevel.app.data.NativeTarget;
import com.bratevel.app.data.PendingTribute;

public final class AppViewModelImportCall implements v8.a_2 {
    public final int selector;
    public final AppViewModel model;
    public final NativeTarget target;
    public final String text;
    /**
     * Typed as Object because it holds a String for selectors 0 and 1 but a PendingTribute for the
     * tribute branch.
     */
    public final Object payload;

    public AppViewModelImportCall(AppViewModel model, NativeTarget target, String text, String payload, int selector) {
        this.selector = selector;
        this.model = model;
        this.target = target;
        this.text = text;
        this.payload = payload;
    }

    /**
     * Always sets selector 2 and takes the payload before the text, which is the same order
     * runTributeResume receives them in.
     */
    public AppViewModelImportCall(AppViewModel model, NativeTarget target, PendingTribute payload, String text) {
        this.selector = 2;
        this.model = model;
        this.target = target;
        this.payload = payload;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        switch (selector) {
            case 0: {
                return AppViewModel$startKeyImport$1.runKeyImport(this.model, this.target, this.text, (String) this.payload);
            }
            case 1: {
                return AppViewModel$syncSignedInAccount$1.runAccountSync(this.model, this.target, this.text, (String) this.payload);
            }
        }
        // Every selector other than 0 or 1 lands here. A non-null String payload from the first
        // constructor would fail the PendingTribute cast with ClassCastException.
        return AppViewModel$resumeTributePurchase$2.runTributeResume(this.model, this.target, (PendingTribute) this.payload, this.text);
    }
}
