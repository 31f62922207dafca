/*
 * Uses the same selector dispatch as the plain model call, but also captures one string and passes
 * it as the second argument to the chosen helper.
 */
package com.bratevel.app.ui;

public final class AppViewModelStringCall implements v8.a_2 {
    public final int selector;
    public final AppViewModel model;
    public final String value;

    public AppViewModelStringCall(AppViewModel model, String value, int selector) {
        this.selector = selector;
        this.model = model;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // Only selector 0 runs retryImport2; every other value, not just 1, reaches
        // refreshSubscription2.
        switch (selector) {
            case 0: {
                return AppViewModel.retryImport2(this.model, this.value);
            }
        }
        return AppViewModel.refreshSubscription2(this.model, this.value);
    }
}
