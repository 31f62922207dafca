/*
 * Gives thirty screen actions one Function0 class: each instance holds an AppViewModel and a kind,
 * and invoking it calls the static action for that kind with the model. Kinds 0 to 6 go to HomeKt,
 * 7 to 27 go to PagesKt actions, 28 goes to RootKt.returnHome, and any other value goes to
 * RootKt.navigateHome. The mapping is positional, so inserting or reordering cases changes the
 * action that every existing kind number triggers.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

public final class ScreenActionDispatcher implements v8.Function0 {
    /**
     * Fixed per instance. Values above 28, and negative ones, all reach navigateHome.
     */
    public final int kind;
    public final AppViewModel model;

    /**
     * Takes the model first and the kind second.
     */
    public ScreenActionDispatcher(AppViewModel model, int kind) {
        this.kind = kind;
        this.model = model;
    }

    @Override // v8.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return HomeKt.onLaunch(this.model);
            case 1:
                return HomeKt.openCountries(this.model);
            case 2:
                return HomeKt.openPlansFromAction(this.model);
            case 3:
                return HomeKt.openPlansFromPricing(this.model);
            case 4:
                return HomeKt.cancelImport(this.model);
            case 5:
                return HomeKt.openPlansFromBuy(this.model);
            case 6:
                return HomeKt.openPlansFromTrial(this.model);
            case 7:
                return PagesKt.settingsPersistentTopicAction(this.model);
            case 8:
                return PagesKt.manualNavigateQrAction(this.model);
            case 9:
                return PagesKt.settingsBlockTrafficTopicAction(this.model);
            case 10:
                return PagesKt.settingsExclusionsTopicAction(this.model);
            case 11:
                return PagesKt.settingsOpenSitesSheetAction(this.model);
            case 12:
                return PagesKt.settingsOpenReferralSheetAction(this.model);
            case 13:
                return PagesKt.settingsOpenPrivacySheetAction(this.model);
            case 14:
                return PagesKt.settingsOpenRemoveSheetAction(this.model);
            case 15:
                return PagesKt.settingsOpenDeletionSiteAction(this.model);
            case 16:
                return PagesKt.qrAllowAction(this.model);
            case 17:
                return PagesKt.qrDenyAction(this.model);
            case 18:
                return PagesKt.qrRetryAction(this.model);
            case 19:
                return PagesKt.qrCameraSettingsAction(this.model);
            case 20:
                return PagesKt.qrOpenManualAction(this.model);
            case 21:
                return PagesKt.settingsOpenWaysSheetAction(this.model);
            case 22:
                return PagesKt.settingsOpenPlansSheetAction(this.model);
            case 23:
                return PagesKt.settingsRefreshSubscriptionAction(this.model);
            case 24:
                return PagesKt.settingsOpenKeySheetAction(this.model);
            case 25:
                return PagesKt.settingsOpenPlansRowAction(this.model);
            case 26:
                return PagesKt.settingsOpenDevicesAction(this.model);
            case 27:
                return PagesKt.manualPasteLinkAction(this.model);
            // 28 and the default both pass the model to RootKt, but to different functions, so
            // kind 29 is not interchangeable with 28.
            case 28:
                return RootKt.returnHome(this.model);
            default:
                return RootKt.navigateHome(this.model);
        }
    }
}
