/*
 * Adapts three different one-argument handlers to a single function type. It stores up to seven
 * captured values and, when invoked, casts them together with the incoming argument to what the
 * chosen handler expects. Selector 0 binds the camera effect, 1 handles a Context and any other
 * value handles a String.
 */
package com.bratevel.app.ui;

import android.content.Context;

import androidx.lifecycle.x_2;

import com.bratevel.app.ui.screens.NightOrbitKt;
import com.bratevel.app.ui.screens.NightOrbitKt$NightOrbit$3$1$1;

import d2.c3_2;
import d2.i1_2;
import d2.k0_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import v8.l_2;

public final class ScreenContentLambda implements l_2 {
    public final int selector;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    /**
     * Holds the callback for selectors 0 and 1, but a c3_2 value for the default branch, so its
     * meaning depends on the selector.
     */
    public final Object function;

    /**
     * Always selects 1. Note that the function is the first parameter here but is stored in the
     * last field.
     */
    public ScreenContentLambda(l_2 function, i1_2 first, AppViewModel second, i1_2 third, i1_2 fourth, i1_2 fifth, i1_2 sixth) {
        this.selector = 1;
        this.function = function;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public final Object invoke(Object o) {
        switch (selector) {
            case 0:
                // Every captured value and the argument are cast on each call, so a value of the
                // wrong type throws ClassCastException here; this branch expects a k0_2 argument.
                return ScannerKt.bindCameraEffect((Context) first, (ExecutorService) second, (x_2) third, (r0.j_2) fourth,
                        (i7.f_2) fifth, (AtomicBoolean) sixth, (l_2) function, (k0_2) o);
            case 1:
                return NightOrbitKt.handleContextEvent((l_2) function, (i1_2) first, (AppViewModel) second, (i1_2) third,
                        (i1_2) fourth, (i1_2) fifth, (i1_2) sixth, (Context) o);
            default:
                // Reached by every selector except 0 and 1; the argument must be a String or null.
                return NightOrbitKt.handleTextEvent((NightOrbitKt$NightOrbit$3$1$1) first, (AppViewModel) second,
                        (c3_2) third, (c3_2) fourth, (i1_2) fifth, (c3_2) sixth, (c3_2) function, (String) o);
        }
    }

    /**
     * Accepts any selector, with parameters in field order; the caller must supply values of the
     * types that branch casts to.
     */
    public ScreenContentLambda(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object function, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
        this.function = function;
    }
}
