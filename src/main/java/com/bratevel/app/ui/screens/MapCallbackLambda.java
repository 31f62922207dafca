/*
 * Hands a captured i1_2 together with the single invoke argument to one of nine callbacks in
 * NightOrbit, Pages, Root, Sheets and WelcomeConsent code. The argument type varies by kind: Map,
 * NightOrbit snapshot object, String, v_2, WebView or Boolean. A caller must pass the type its
 * kind expects.
 */
package com.bratevel.app.ui.screens;

import android.webkit.WebView;

import java.util.Map;

import d2.i1_2;

import u2.v_2;

import v8.l_2;

/** Lambda group capturing a state; {@code kind} selects the target. */
public final class MapCallbackLambda implements l_2 {

    public final int kind;

    public final i1_2 state;

    public MapCallbackLambda(int i, i1_2 mutableState) {
        this.kind = i;
        this.state = mutableState;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 6 and 8 unbox a Boolean first. A null argument there throws NullPointerException,
        // and a non-Boolean one throws ClassCastException.
        int i = this.kind;
        switch (i) {
            case 0:
                return NightOrbitKt$NightOrbit$2$1.storePings(this.state, (Map) obj);
            case 1:
                return NightOrbitKt.pushOrbitSnapshot(this.state, (NightOrbitKt$NightOrbit$3$1$1) obj);
            case 2:
                return PagesKt.helpSetSubjectAction(this.state, (String) obj);
            case 3:
                return PagesKt.manualPermissionResultAction(this.state, (v_2) obj);
            case 4:
                return RootKt.setCurrentUrl(this.state, (String) obj);
            case 5:
                return RootKt.setWebView(this.state, (WebView) obj);
            case 6:
                boolean booleanValue = ((Boolean) obj).booleanValue();
                return SheetsKt.setSheetHostFlag(this.state, booleanValue);
            case 7:
                return SheetsKt.loginInputField(this.state, (v_2) obj);
            // Kind 8, any larger kind and any negative kind all call setFlagState.
            default:
                boolean booleanValue2 = ((Boolean) obj).booleanValue();
                return WelcomeConsentKt.setFlagState(this.state, booleanValue2);
        }
    }
}
