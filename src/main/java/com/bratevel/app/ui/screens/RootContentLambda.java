/*
 * Holds thirteen values fixed at construction and, on each two-argument invoke, passes all of them
 * with the o_2 and the unboxed Integer to RootKt.invokeRumiRootContent. Every field is final, so
 * each call sees the same captured references.
 */
package com.bratevel.app.ui.screens;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;

import d2.c3_2;
import d2.i1_2;
import d2.o_2;

import v8.p_2;

/** Composable content lambda that forwards its captured values to the root content. */
public final class RootContentLambda implements p_2 {

    public final c3_2 rootState;

    public final boolean firstFlag;

    public final UiState uiState;

    public final boolean secondFlag;

    public final float firstValue;

    public final float secondValue;

    public final boolean thirdFlag;

    public final AppViewModel model;

    public final float thirdValue;

    public final i1_2 firstState;

    public final i1_2 secondState;

    public final i1_2 thirdState;

    public final i1_2 fourthState;

    /**
     * Three booleans and three floats share types, so swapping any two at a call site still
     * compiles but feeds the wrong values. The constructor order must match the parameter order
     * that invoke uses.
     */
    public RootContentLambda(i1_2 rootState, boolean z, UiState appState, boolean z2, float f, float f2, boolean z3, AppViewModel appViewModel, float f3, i1_2 mutableState, i1_2 mutableState2, i1_2 mutableState3, i1_2 mutableState4) {
        this.rootState = rootState;
        this.firstFlag = z;
        this.uiState = appState;
        this.secondFlag = z2;
        this.firstValue = f;
        this.secondValue = f2;
        this.thirdFlag = z3;
        this.model = appViewModel;
        this.thirdValue = f3;
        this.firstState = mutableState;
        this.secondState = mutableState2;
        this.thirdState = mutableState3;
        this.fourthState = mutableState4;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        o_2 composer = (o_2) obj;
        int intValue = ((Integer) obj2).intValue();
        // The captured values go in constructor order, then the o_2 and the int. A null or
        // non-Integer obj2 throws before the call.
        return RootKt.invokeRumiRootContent(this.rootState, this.firstFlag, this.uiState, this.secondFlag, this.firstValue, this.secondValue, this.thirdFlag, this.model, this.thirdValue, this.firstState, this.secondState, this.thirdState, this.fourthState, composer, intValue);
    }
}
