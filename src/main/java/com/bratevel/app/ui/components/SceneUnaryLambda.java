/*
 * Unary callback that passes first, second and its argument to one of three scene helpers chosen
 * by caseId. Any caseId other than 0 and 1 goes to LunarOrbitKt.observeSceneLifecycle$lambda$1.
 */
package com.bratevel.app.ui.components;

import d2.c3_2;
import d2.h1_2;
import d2.i1_2;
import d2.k0_2;

import w2.x_2;

public final class SceneUnaryLambda implements v8.l_2 {
    public final int caseId;
    public final Object first;
    public final Object second;

    @Override
    public final Object invoke(Object value) {
        int caseId = this.caseId;
        Object secondValue = this.second;
        Object firstValue = this.first;
        switch (caseId) {
            case 0:
                return RocketConnectionSceneKt$RocketConnectionScene$5$1$1.invoke$lambda$0((h1_2) firstValue, (HeroMotionClock) secondValue, (Long) value);
            case 1:
                return KitKt.layerFromStates((c3_2) firstValue, (c3_2) secondValue, (x_2) value);
            default:
                return LunarOrbitKt.observeSceneLifecycle$lambda$1((androidx.lifecycle.q_2) firstValue, (i1_2) secondValue, (k0_2) value);
        }
    }

    /**
     * Nothing here ties caseId to the field types; a mismatch appears only as a ClassCastException
     * in invoke.
     */
    public SceneUnaryLambda(int caseId, Object first, Object second) {
        this.caseId = caseId;
        this.first = first;
        this.second = second;
    }
}
