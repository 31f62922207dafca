/*
 * Forwards its three arguments, cast to h0_2, d_2 and m_2, to HeroKt.ArmMask$lambda$39 and returns
 * that result.
 */
package com.bratevel.app.ui.components;

import m4.m_2;

import v2.d_2;

import w2.h0_2;

public final class HeroTernaryLambda implements v8.q_2 {
    @Override
    public final Object invoke(Object first, Object second, Object third) {
        return HeroKt.ArmMask$lambda$39((h0_2) first, (d_2) second, (m_2) third);
    }
}
