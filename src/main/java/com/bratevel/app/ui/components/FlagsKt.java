/*
 * Computes a power-of-two factor from an image's width and height and a minimum size. Inside a
 * composition, it keeps one z_2 per country code and integer size, and calls Flags.INSTANCE.load
 * again only when invalid is true or nothing is stored yet.
 */
package com.bratevel.app.ui.components;

import android.content.Context;

import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import d2.n_2;
import d2.u_2;

import q3.n1_2;

import w2.z_2;

public final class FlagsKt {
    public static final int flagSampleSize(int width, int height, int minSize) {
        int sampleSize = 1;
        // With minSize at 0 or less, width / next >= minSize would stay true for every doubling,
        // so the loop would never end; raising it to 1 makes the loop stop.
        if (minSize < 1) {
            minSize = 1;
        }
        // Doubles the sample size while both scaled dimensions stay at least minSize.
        while (true) {
            int next = sampleSize * 2;
            if (width / next >= minSize && height / next >= minSize) {
                sampleSize *= 2;
            } else {
                // Example: for 400x300 with minSize 64, factor 2 gives 200 and 150, factor 4 gives
                // 100 and 75, and factor 8 fails at 50 and 37, so the result is 4. Any side
                // shorter than twice minSize gives 1.
                return sampleSize;
            }
        }
    }

    public static final z_2 rememberFlag_rAjV9yQ(String countryCode, float size, d2.o_2 composer, int changed, int defaults) {
        if ((defaults & 2) != 0) {
            size = 39;
        }
        float flagSize = size;
        u_2 composerImpl = (u_2) composer;
        Context context = (Context) composerImpl.k(AndroidCompositionLocals_androidKt.b);
        int sizePx = ((m4.c_2) composerImpl.k(n1_2.h)).V(flagSize);
        if (sizePx < 1) {
            sizePx = 1;
        }
        // The non-short-circuit | makes e(sizePx) run on every call. The stored value is reused
        // unless invalid is true or it equals n_2.a.
        boolean invalid = ((((changed & 14) ^ 6) > 4 && composerImpl.g(countryCode)) || (changed & 6) == 4) | composerImpl.e(sizePx);
        Object remembered = composerImpl.P();
        if (invalid || remembered == n_2.a) {
            remembered = Flags.INSTANCE.load(context, countryCode, sizePx);
            composerImpl.k0(remembered);
        }
        return (z_2) remembered;
    }
}
