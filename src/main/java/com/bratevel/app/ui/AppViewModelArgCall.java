/*
 * Stores a selector and two untyped arguments. On invoke, it casts them to the types the chosen
 * helper expects and returns the helper's result.
 */
package com.bratevel.app.ui;

import android.net.Network;

import com.bratevel.app.data.NativeTarget;
import com.bratevel.app.data.PendingTribute;
import com.bratevel.app.data.SubscriptionKey;

public final class AppViewModelArgCall implements v8.a_2 {
    public final int selector;
    public final Object first;
    public final Object second;

    /**
     * Because the arguments arrive as plain Objects, selector and argument types are matched only
     * by the casts in invoke, and a non-null mismatch throws ClassCastException there.
     */
    public AppViewModelArgCall(int selector, Object first, Object second) {
        this.selector = selector;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (selector) {
            case 0: {
                return AppViewModel$resumeTributePurchase$2.isTributeCurrent((AppViewModel) first, (PendingTribute) second);
            }
            case 1: {
                return AppViewModel$startKeyImport$1.isImportTargetCurrent((AppViewModel) first, (NativeTarget) second);
            }
            case 2: {
                return AppViewModel.purchase2((AppViewModel) first, (PlanItem) second);
            }
            case 3: {
                return AppViewModel.beginImport2((AppViewModel) first, (SubscriptionKey.Parsed.Key) second);
            }
        }
        // The fallback path needs no model: any selector other than 0 to 3 treats first as a
        // Network and second as an OrbitPingTarget for measureLatency.
        return OrbitServerPings.measureLatency((Network) first, (OrbitPingTarget) second);
    }
}
