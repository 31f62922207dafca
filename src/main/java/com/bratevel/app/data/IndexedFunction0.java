/*
 * Lets many serializer factories share one no-argument callback class. The index fixed at
 * construction selects which factory invoke calls, and the result comes back as Object for the
 * caller to cast. Indices 0 to 12 each name a type. Every other index, negatives included, returns
 * the TransactionsPage serializer, so a wrong index yields that serializer instead of failing.
 */
package com.bratevel.app.data;

import v8.a_2;

// Dispatches to the no-argument lambda body selected by index
public final class IndexedFunction0 implements a_2 {
    public final int index;

    public IndexedFunction0(int i) {
        this.index = i;
    }

    @Override
    public final Object invoke() {
        int i = this.index;
        return switch (i) {
            case 0 -> NativeTargetStore.OwnerEnvelope.createSerializer();
            case 1 -> PendingLoginStore.Fence.createSerializer();
            case 2 -> PendingLoginStore.FenceKind.createSerializer();
            case 3 -> BypassInfo.createSerializer();
            case 4 -> DevicesResponse.createSerializer();
            case 5 -> LoginProviders.createSerializer();
            case 6 -> PendingLogin.createSerializer();
            case 7 -> PendingLoginPhase.createSerializer();
            case 8 -> PendingTelegramLogin.createFieldSerializer();
            case 9 -> PendingTelegramLogin.createSerializer();
            case 10 -> Pricing.createSerializer();
            case 11 -> SubscriptionDto.createSerializer();
            case 12 -> TelegramLoginPhase.createSerializer();
            default -> TransactionsPage.createSerializer();
        };
    }
}
