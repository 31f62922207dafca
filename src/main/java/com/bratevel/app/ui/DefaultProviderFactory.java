/*
 * Supplies default values for many unrelated providers through one no-argument callable chosen by
 * selector. Some branches return icons, animation state, theme colours or a random int. Others
 * return a serial descriptor or shared static objects. Several branches return null after reading
 * a static field, and a few always throw.
 */
package com.bratevel.app.ui;

import a4.i0_2;

import c7.b_2;

import com.bratevel.app.ui.components.RocketConnectionSceneKt;
import com.bratevel.app.ui.components.VerticalVpnToggleKt;
import com.bratevel.app.ui.theme.ThemeKt;

import d2.d0_2;
import d2.d3_2;
import d2.v_2;

import f1.c0_2;

import g9.m0_2;

import h1.u_2;

import java.util.LinkedHashMap;

import kotlinx.serialization.descriptors.SerialDescriptor;

import o2.c_2;

import t9.o0_2;

import u9.b0_2;
import u9.e0_2;
import u9.t_2;
import u9.w_2;

import x1.t0_2;
import x1.z_2;

import util.random.d_2;

public final class DefaultProviderFactory implements v8.a_2 {
    public final int selector;

    /**
     * The serializer argument is ignored; this constructor only fixes the selector to 19, the
     * kotlin.Unit descriptor branch.
     */
    public DefaultProviderFactory(o0_2 serializer) {
        this.selector = 19;
    }

    public DefaultProviderFactory(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        switch (selector) {
            case 0: {
                return RumiIcons.buildPrimaryIcon();
            }
            case 1: {
                return RumiIcons.buildSecondaryIcon();
            }
            case 2: {
                return RocketConnectionSceneKt.newElapsedState();
            }
            case 3: {
                return RocketConnectionSceneKt.newRocketMotion();
            }
            case 4: {
                return RocketConnectionSceneKt.newFalseState();
            }
            case 5: {
                return VerticalVpnToggleKt.noOp();
            }
            case 6: {
                // Selector 6 never yields a value: it hands the message to v_2.d and then throws.
                v_2.d("Unexpected call to default provider");
                throw new b_2(0);
            }
            case 7: {
                y8.a_2 random = d_2.x;
                // With the usual bounded nextInt contract, the draw is 0 to 2147418111, and adding
                // 65536 shifts it to 65536 to 2147483647 without overflow; a draw of 0 gives
                // 65536.
                int value = d_2.x.a().nextInt(2147418112);
                return value + 65536;
            }
            case 8: {
                // Selectors 8, 10 and 12 build a fresh object on every call, so callers never
                // share it; selector 12 starts from an empty LinkedHashMap.
                return new c0_2();
            }
            case 9: {
                return ThemeKt.defaultRumiColors();
            }
            case 10: {
                return new u_2(0, 0);
            }
            case 11: {
                // Selectors 11, 13, 15, 16, 17 and 26 only read a static field, discard it and
                // return null.
                d3_2 compositionLocal = m1.k_2.a;
                return null;
            }
            case 12: {
                return new m2.d_2(new LinkedHashMap<>());
            }
            case 13: {
                d3_2 compositionLocal = m2.i_2.a;
                return null;
            }
            case 14: {
                // Selectors 14 and 18 always throw IllegalStateException naming the absent
                // CompositionLocal, so reading it without a provider fails at once.
                throw new IllegalStateException("CompositionLocal LocalLifecycleOwner not present");
            }
            case 15: {
                d3_2 compositionLocal = c_2.a;
                return null;
            }
            case 16: {
                d3_2 compositionLocal = o2.e_2.a;
                return null;
            }
            case 17: {
                d0_2 compositionLocal = t1.f_2.a;
                return null;
            }
            case 18: {
                throw new IllegalStateException("CompositionLocal LocalSavedStateRegistryOwner not present");
            }
            case 19: {
                r9.d_2 descriptor;
                r9.f_2 kind = r9.f_2.i;
                SerialDescriptor[] descriptors = new SerialDescriptor[0];
                // The name and kind are constants, so the branch taken depends only on d9.n_2.k0
                // and the kind comparison. The normal path builds a kotlin.Unit descriptor from an
                // empty element array and the builder's element count; the other paths call i0_2.u
                // and return null.
                if (!d9.n_2.k0("kotlin.Unit")) {
                    if (!kind.equals(r9.f_2.f)) {
                        r9.a_2 builder = new r9.a_2("kotlin.Unit");
                        descriptor = new r9.d_2("kotlin.Unit", kind, builder.b.size(), j8.j_2.M0(descriptors), builder);
                        return descriptor;
                    }
                    i0_2.u("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead");
                    return null;
                }
                i0_2.u("Blank serial names are prohibited");
                return null;
            }
            case 20: {
                // Selectors 20 to 24 and 27 return static fields, so repeated calls yield the same
                // reference.
                return e0_2.b;
            }
            case 21: {
                return w_2.b;
            }
            case 22: {
                return t_2.b;
            }
            case 23: {
                return b0_2.b;
            }
            case 24: {
                return u9.h_2.b;
            }
            case 25: {
                n9.e_2 coroutineContext = m0_2.a;
                return n9.d_2.R;
            }
            case 26: {
                d0_2 compositionLocal = z_2.a;
                return null;
            }
            case 27: {
                return t0_2.b;
            }
            case 28: {
                final n2.u_2 holder = new n2.u_2(new e9.f_2(27));
                // d() runs on the new holder before it is returned, so callers always receive it
                // after that call.
                holder.d();
                return holder;
            }
        }
        // Any selector outside 0 to 28 returns z1.e0_2.a; the float that is read is unused.
        final float f = z1.i_2.a;
        return z1.e0_2.a;
    }
}
