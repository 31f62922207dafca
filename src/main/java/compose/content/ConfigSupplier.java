/*
 * One supplier class whose kind chooses what invoke returns: a fresh palette built from c2.f_2
 * values, a fresh instance of one of several content types, a shared static value, or a Boolean
 * after reading a static field. TypeFeatureSelectors uses kinds 0 and 1 as the default producers
 * of its two d3_2 locals. The constructing kinds make a new object on every call, while the
 * field-reading kinds hand back the same shared value each time.
 */
package compose.content;

import d2.d3_2;
import compose.content.c2_2;
import compose.content.l1_2;
import compose.content.m0_2;
import compose.content.n0_2;
import compose.content.q1_2;
import compose.content.u0_2;
import compose.content.z_2;

public final class ConfigSupplier implements v8.a_2 {
    public final int kind;

    public ConfigSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Builds a z_2 from 48 c2.f_2 values, one per palette slot; c2.f_2.z goes in both
                // the first and the twentieth position.
                return new z_2(c2.f_2.z, c2.f_2.j, c2.f_2.A, c2.f_2.k, c2.f_2.e, c2.f_2.E, c2.f_2.n, c2.f_2.F,
                        c2.f_2.o, c2.f_2.R, c2.f_2.t, c2.f_2.S, c2.f_2.u, c2.f_2.a, c2.f_2.g, c2.f_2.I, c2.f_2.r,
                        c2.f_2.Q, c2.f_2.s, c2.f_2.z, c2.f_2.f, c2.f_2.d, c2.f_2.b, c2.f_2.h, c2.f_2.c, c2.f_2.i,
                        c2.f_2.x, c2.f_2.y, c2.f_2.D, c2.f_2.J, c2.f_2.P, c2.f_2.K, c2.f_2.L, c2.f_2.M, c2.f_2.N,
                        c2.f_2.O, c2.f_2.B, c2.f_2.C, c2.f_2.l, c2.f_2.m, c2.f_2.G, c2.f_2.H, c2.f_2.p, c2.f_2.q,
                        c2.f_2.T, c2.f_2.U, c2.f_2.v, c2.f_2.w);
            case 1:
                {
                    // The read initialises the holding class before the value is returned.
                    d3_2 local = TypeFeatureSelectors.localPalette;
                    return Boolean.TRUE;
                }
            // Same pattern as kind 1: the value of m0_2.a is discarded and only the read matters.
            case 2:
                {
                    n3.m_2 local = m0_2.a;
                    return Boolean.TRUE;
                }
            case 3:
                return new m4.f_2(48);
            case 4:
                {
                    // Same pattern again, but the result is FALSE.
                    d3_2 local = n0_2.a;
                    return Boolean.FALSE;
                }
            case 5:
                return u0_2.a;
            case 6:
                return new l1_2();
            case 7:
                return new q1_2();
            case 8:
                return new m4.f_2(0);
            case 9:
                return c2.x_2.a;
            // Any kind outside 0 to 9, negatives included, lands here and gets a new c2_2.
            default:
                return new c2_2();
        }
    }
}
