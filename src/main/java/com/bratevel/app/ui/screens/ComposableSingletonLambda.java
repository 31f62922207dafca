/*
 * Dispatches two arguments across six targets and stores nothing but kind. Kinds 1 to 5 read the
 * arguments as an o_2 and an Integer and call ComposableSingletons functions. Kind 0 reads them
 * differently.
 */
package com.bratevel.app.ui.screens;

import d2.o_2;

import v8.p_2;

/** Lambda group without captured values; {@code kind} selects the target. */
public final class ComposableSingletonLambda implements p_2 {

    public final int kind;

    public ComposableSingletonLambda(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Here the first argument is an Integer index and the second is a ServerPickerRow.
                // This is the reverse of the Integer position in the other cases, and both are fed
                // to rowKey.
                return ServerPickerKt.rowKey(((Integer) obj).intValue(), (ServerPickerRow) obj2);
            case 1:
                return ComposableSingletons$HomeKt.invokeHomeLambda((o_2) obj, ((Integer) obj2).intValue());
            case 2:
                return ComposableSingletons$NightOrbitIconsKt.invokeNightOrbitIcon((o_2) obj, ((Integer) obj2).intValue());
            case 3:
                return ComposableSingletons$RootKt.invokeRootSettings((o_2) obj, ((Integer) obj2).intValue());
            case 4:
                return ComposableSingletons$RootKt.invokeRootSupport((o_2) obj, ((Integer) obj2).intValue());
            default:
                return ComposableSingletons$SheetsKt.invokeSheetsGoogleIcon((o_2) obj, ((Integer) obj2).intValue());
        }
    }
}
