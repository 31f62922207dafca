/*
 * Calls one of thirty functions that take the AppViewModel, when invoked with no arguments. One is
 * in RootKt and the rest are in SheetsKt, picked by the kind fixed at construction. Only the model
 * reference is captured, and every target receives that same reference.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;

import v8.a_2;

/** Lambda group capturing the view model; {@code kind} selects the target. */
public final class ViewModelThunk implements a_2 {

    /**
     * Values 0 through 28 map to their own cases. 29 and anything outside that range, negatives
     * included, reach sheetContentPrimary.
     */
    public final int kind;

    public final AppViewModel model;

    public ViewModelThunk(AppViewModel appViewModel, int i) {
        this.kind = i;
        this.model = appViewModel;
    }

    @Override
    public final Object invoke() {
        // Each case returns its target's result unchanged, so what invoke yields depends entirely
        // on kind. Adding a target means inserting a case before default; changing the order would
        // shift existing kind numbers that callers already pass.
        switch (this.kind) {
            case 0:
                // Kind 0 is the only target here outside SheetsKt.
                return RootKt.openSites(this.model);
            case 1:
                return SheetsKt.sheetHostActions(this.model);
            case 2:
                return SheetsKt.devicePlacesLambda0(this.model);
            case 3:
                return SheetsKt.devicesContentAction(this.model);
            case 4:
                return SheetsKt.devicesContentOpenQr(this.model);
            case 5:
                return SheetsKt.devicesContent(this.model);
            case 6:
                return SheetsKt.addDeviceContent(this.model);
            case 7:
                return SheetsKt.devicesContentList(this.model);
            case 8:
                return SheetsKt.devicesAction(this.model);
            case 9:
                return SheetsKt.loginCodeButtons(this.model);
            case 10:
                return SheetsKt.sheetContentFirst(this.model);
            case 11:
                return SheetsKt.sheetContentSubtitle(this.model);
            case 12:
                return SheetsKt.sheetContentBody(this.model);
            case 13:
                return SheetsKt.sheetContentSection(this.model);
            case 14:
                return SheetsKt.sheetContentTertiary(this.model);
            case 15:
                return SheetsKt.sheetContentToggle(this.model);
            case 16:
                return SheetsKt.sheetContentBanner(this.model);
            case 17:
                return SheetsKt.sheetHostModelAction(this.model);
            case 18:
                return SheetsKt.contentLambda27(this.model);
            case 19:
                return SheetsKt.sheetContentAction(this.model);
            case 20:
                return SheetsKt.sheetContentRetry(this.model);
            case 21:
                return SheetsKt.sheetContentSecondary(this.model);
            case 22:
                return SheetsKt.sheetContentSummary(this.model);
            case 23:
                return SheetsKt.sheetContentFooter(this.model);
            case 24:
                return SheetsKt.sheetContentDetails(this.model);
            case 25:
                return SheetsKt.openPrivacyWebsite(this.model);
            case 26:
                return SheetsKt.sheetContentNotice(this.model);
            case 27:
                return SheetsKt.sheetContentDismiss(this.model);
            case 28:
                return SheetsKt.sheetContentOpen(this.model);
            default:
                return SheetsKt.sheetContentPrimary(this.model);
        }
    }
}
