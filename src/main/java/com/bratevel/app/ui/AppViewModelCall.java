/*
 * Turns an AppViewModel and an integer selector into one no-argument callable, so a single class
 * can stand for several view-model actions. invoke dispatches on the selector to one of
 * AppViewModel's static helpers and returns that helper's result.
 */
package com.bratevel.app.ui;

public final class AppViewModelCall implements v8.a_2 {
    public final int selector;
    public final AppViewModel model;

    public AppViewModelCall(AppViewModel model, int selector) {
        this.selector = selector;
        this.model = model;
    }

    @Override
    public final Object invoke() {
        // Selectors 0 to 6 each map to one fixed helper. The selector is never validated, so it
        // must match the action chosen when the object was built.
        switch (selector) {
            case 0: {
                return AppViewModel.showDeviceQr2(this.model);
            }
            case 1: {
                return AppViewModel.refreshServers2(this.model);
            }
            case 2: {
                return AppViewModel.shareSubscription2(this.model);
            }
            case 3: {
                return AppViewModel.refreshTraffic2(this.model);
            }
            case 4: {
                return AppViewModel.refreshDevices2(this.model);
            }
            case 5: {
                return AppViewModel.startFreeTrial2(this.model);
            }
            case 6: {
                return AppViewModel.onLaunch3(this.model);
            }
        }
        // Every other selector, including 7 and negative values, falls through to onLaunch2, so a
        // wrong selector runs the launch action instead of failing.
        return AppViewModel.onLaunch2(this.model);
    }
}
