/*
 * Re-invokes one of three composable functions through a two-argument callable that receives the
 * composer and an Integer. Each branch passes its captured object fields and two ints through
 * unchanged, followed by the composer and the unboxed int. Selector 0 targets the QR camera view,
 * 1 a sheet paragraph and any other value the theme wrapper.
 */
package com.bratevel.app.ui;

import com.bratevel.app.ui.screens.SheetsKt;
import com.bratevel.app.ui.theme.ThemeKt;

import d2.o_2;

import i8.d_2;

import p2.t_2;

import v8.l_2;
import v8.p_2;

public final class ComposableLambda implements p_2 {
    public final int selector;
    public final Object first;
    public final Object second;
    /**
     * firstInt and secondInt become the third and fourth arguments of whichever function runs.
     */
    public final int firstInt;
    public final int secondInt;

    /**
     * Always selects 1 and stores the text in second and the modifier in first, the reverse of the
     * parameter order, which is what the sheetParagraph branch reads.
     */
    public ComposableLambda(String text, t_2 modifier, int changed, int defaults) {
        this.selector = 1;
        this.second = text;
        this.first = modifier;
        this.firstInt = changed;
        this.secondInt = defaults;
    }

    /**
     * The second parameter is typed d_2, but branch 0 casts it to l_2 and the default branch to
     * p_2, so the object must also implement the interface its selector needs.
     */
    public ComposableLambda(Object first, d_2 lambda, int changed, int defaults, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = lambda;
        this.firstInt = changed;
        this.secondInt = defaults;
    }

    @Override
    public final Object invoke(Object $composer, Object intValue) {
        switch (this.selector) {
            case 0: {
                t_2 modifier = (t_2) this.first;
                l_2 block = (l_2) this.second;
                final int changed = this.firstInt;
                final int forceRecompose = this.secondInt;
                // intValue is cast to Integer and unboxed before the call, so a null or
                // non-Integer value fails here.
                return ScannerKt.recomposeQrCameraView(modifier, block, changed, forceRecompose, (o_2) $composer, ((Integer) intValue).intValue());
            }
            case 1: {
                String text = (String) this.second;
                t_2 modifier2 = (t_2) this.first;
                final int changed2 = this.firstInt;
                final int force = this.secondInt;
                return SheetsKt.sheetParagraph(text, modifier2, changed2, force, (o_2) $composer, ((Integer) intValue).intValue());
            }
        }
        // Every selector other than 0 and 1 treats first as a String tag and second as the theme
        // content.
        String tag = (String) this.first;
        p_2 content = (p_2) this.second;
        final int recompose = this.firstInt;
        final int forceRecompose2 = this.secondInt;
        return ThemeKt.invokeRumiTheme(tag, content, recompose, forceRecompose2, (o_2) $composer, ((Integer) intValue).intValue());
    }
}
