/*
 * Wraps two different two-argument calls over a captured List: NightOrbitIconsKt.drawIconRows for
 * kind 0 and PagesKt.helpPageContentEntry for kind 1. Each constructor sets kind itself, and the
 * shared Object fields hold different types per kind. The casts in invoke therefore only hold for
 * instances built by the matching constructor.
 */
package com.bratevel.app.ui.screens;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bratevel.app.ui.AppViewModel;
import com.bratevel.app.ui.UiState;
import com.bratevel.app.ui.theme.RumiColors;

import java.util.List;

import d2.i1_2;
import d2.o_2;

import v8.p_2;

/** Lambda group over a captured list; {@code kind} is fixed by the constructor used. */
public final class IconsListLambda implements p_2 {

    public final int kind;

    public final List items;

    /**
     * Holds the PackageManager for kind 0 and the RumiColors for kind 1.
     */
    public final Object first;

    /**
     * Holds the Context for kind 0 and the UiState for kind 1.
     */
    public final Object second;

    public final i1_2 state;

    /**
     * Holds a second i1_2 for kind 0 and the AppViewModel for kind 1.
     */
    public final Object third;

    public IconsListLambda(List list, PackageManager packageManager, Context context, i1_2 mutableState, i1_2 mutableState2) {
        this.kind = 0;
        this.items = list;
        this.first = packageManager;
        this.second = context;
        this.state = mutableState;
        this.third = mutableState2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return NightOrbitIconsKt.drawIconRows(this.items, (PackageManager) this.first, (Context) this.second, this.state, (i1_2) this.third, (o_2) obj, ((Integer) obj2).intValue());
            default:
                return PagesKt.helpPageContentEntry((RumiColors) this.first, this.state, this.items, (UiState) this.second, (AppViewModel) this.third, (o_2) obj, ((Integer) obj2).intValue());
        }
    }

    /**
     * Sets kind 1, so invoke reads first, second and third back as RumiColors, UiState and
     * AppViewModel.
     */
    public IconsListLambda(RumiColors colors, i1_2 mutableState, List list, UiState appState, AppViewModel appViewModel) {
        this.kind = 1;
        this.first = colors;
        this.state = mutableState;
        this.items = list;
        this.second = appState;
        this.third = appViewModel;
    }
}
