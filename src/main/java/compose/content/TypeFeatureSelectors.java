/*
 * Holds two d3_2 locals whose defaults come from ConfigSupplier kinds 0 and 1, and maps a c2.g_2
 * key to one long field of a z_2 palette. valueFor switches on the key's ordinal. currentValueFor
 * first reads the palette stored under localPalette from the composer and then delegates to
 * valueFor.
 */
package compose.content;

import d2.d3_2;
import compose.content.z_2;

public abstract class TypeFeatureSelectors {
    /**
     * Default producer is kind 0, which builds a fresh z_2 from c2.f_2 values.
     */
    public static final d3_2 localPalette = new d3_2(new ConfigSupplier(0));
    /**
     * Default producer is kind 1, which reads localPalette so this class is initialised and then
     * yields TRUE.
     */
    public static final d3_2 localFlag = new d3_2(new ConfigSupplier(1));

    /**
     * Each ordinal from 0 to 47 maps to exactly one palette field, in an order that does not
     * follow the field letters; for example, ordinal 0 returns palette.n and ordinal 47 returns
     * palette.T. Reordering the enum constants changes which field every key reads.
     */
    public static final long valueFor(z_2 palette, c2.g_2 key) {
        // key must be non-null, because calling ordinal() on null throws NullPointerException.
        switch (key.ordinal()) {
            case 0:
                return palette.n;
            case 1:
                return palette.w;
            case 2:
                return palette.y;
            case 3:
                return palette.v;
            case 4:
                return palette.e;
            case 5:
                return palette.u;
            case 6:
                return palette.o;
            case 7:
                return palette.x;
            case 8:
                return palette.z;
            case 9:
                return palette.b;
            case 10:
                return palette.d;
            case 11:
                return palette.M;
            case 12:
                return palette.N;
            case 13:
                return palette.g;
            case 14:
                return palette.i;
            case 15:
                return palette.Q;
            case 16:
                return palette.R;
            case 17:
                return palette.q;
            case 18:
                return palette.s;
            case 19:
                return palette.k;
            case 20:
                return palette.m;
            case 21:
                return palette.U;
            case 22:
                return palette.V;
            case 23:
                return palette.A;
            case 24:
                return palette.B;
            case 25:
                return palette.a;
            case 26:
                return palette.c;
            case 27:
                return palette.K;
            case 28:
                return palette.L;
            case 29:
                return palette.C;
            case 30:
                return palette.f;
            case 31:
                return palette.h;
            case 32:
                return palette.O;
            case 33:
                return palette.P;
            case 34:
                return palette.p;
            case 35:
                return palette.D;
            case 36:
                return palette.F;
            case 37:
                return palette.G;
            case 38:
                return palette.H;
            case 39:
                return palette.I;
            case 40:
                return palette.J;
            case 41:
                return palette.E;
            case 42:
                return palette.t;
            case 43:
                return palette.r;
            case 44:
                return palette.j;
            case 45:
                return palette.l;
            case 46:
                return palette.S;
            case 47:
                return palette.T;
            // Any ordinal above 47 calls a4.i0_2.q() and, if that returns normally, yields 0.
            default:
                a4.i0_2.q();
                return 0L;
        }
    }

    /**
     * The composer must be a d2.u_2, and the value stored under localPalette must be a z_2, or a
     * cast throws ClassCastException.
     */
    public static final long currentValueFor(c2.g_2 key, d2.o_2 composer) {
        return valueFor((z_2) ((d2.u_2) composer).k(localPalette), key);
    }
}
