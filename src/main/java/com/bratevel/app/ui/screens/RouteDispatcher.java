/*
 * Sends a single invoke argument to one of twenty-five targets across SheetsKt, HomeKt, PagesKt,
 * RootKt, ServerPickerKt and WelcomeConsentKt, picked by the kind fixed at construction. Nothing
 * is stored besides kind. The cast in each case sets the argument type a caller must supply for
 * that kind: most take x_2, but kind 0 takes v2's a_2, kind 1 takes m_2 and kind 12 takes a
 * String.
 */
package com.bratevel.app.ui.screens;

import u2.m_2;

import v2.a_2;

import v8.l_2;

import x3.x_2;

/** Lambda group without captured values; {@code kind} selects the target. */
public final class RouteDispatcher implements l_2 {

    /**
     * Decides the target in invoke and never changes after the constructor sets it.
     */
    public final int kind;

    public RouteDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        // An argument of the wrong type for the chosen kind fails with ClassCastException, and
        // kinds 24 and above, and negative ones, all reach onDismissSheet.
        switch (this.kind) {
            case 0:
                return SheetsKt$SheetHost$10$3$1.onPointerEvent((a_2) obj);
            case 1:
                return HomeKt.clearFlag((m_2) obj);
            case 2:
                return HomeKt.applyPurchaseStyle((x_2) obj);
            case 3:
                return PagesKt.helpCopyProblemAction((x_2) obj);
            case 4:
                return PagesKt.pageHeadCopyAction((x_2) obj);
            case 5:
                return PagesKt.helpFieldResetAction((x_2) obj);
            case 6:
                return PagesKt.helpCopyHelperAction((x_2) obj);
            case 7:
                return PagesKt.settingsClearFieldAction((x_2) obj);
            case 8:
                return PagesKt.manualCopyLinkAction((x_2) obj);
            case 9:
                return RootKt.emptySemantics((x_2) obj);
            case 10:
                return RootKt.setHomeDescription((x_2) obj);
            case 11:
                return RootKt.setMenuDescription((x_2) obj);
            case 12:
                // Kind 12 is the only case here that is given a String rather than an x_2 or
                // another library type.
                return ServerPickerKt.identity((String) obj);
            case 13:
                return ServerPickerKt.setButtonRole((x_2) obj);
            case 14:
                return ServerPickerKt.setListSemantics((x_2) obj);
            case 15:
                return SheetsKt.sheetHostCloseButton((x_2) obj);
            case 16:
                return SheetsKt.sheetHostSlot((x_2) obj);
            case 17:
                return SheetsKt.hostSheet((x_2) obj);
            case 18:
                return SheetsKt.devicePlacesEmpty((x_2) obj);
            case 19:
                return SheetsKt.devicePlacesContent((x_2) obj);
            case 20:
                return SheetsKt.loginCodeAction((x_2) obj);
            case 21:
                return SheetsKt.sheetContentLabel((x_2) obj);
            case 22:
                return SheetsKt.clickableSheetContent((x_2) obj);
            case 23:
                return SheetsKt.sheetHeadingText((x_2) obj);
            default:
                return WelcomeConsentKt.onDismissSheet((x_2) obj);
        }
    }
}
