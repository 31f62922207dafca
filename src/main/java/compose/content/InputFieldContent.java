/*
 * Three-argument composable lambda that draws the decoration around an inner field. It takes the
 * inner field content, a composer and a change mask, then passes the text, enabled state, label
 * style, interaction source and colours, together with a container built from z0_2, to w0_2.a.b.
 * TextFieldContent creates it as its decoration.
 */
package compose.content;

import compose.content.w0_2;
import compose.content.w1_2;
import compose.content.z0_2;

public final class InputFieldContent implements v8.q_2 {
    public final w1_2 colors;
    public final boolean enabled;
    public final d1.k_2 interactionSource;
    public final a4.i0_2 labelStyle;
    public final w2.o0_2 shape;
    public final String text;

    public InputFieldContent(String text, boolean enabled, a4.i0_2 labelStyle, d1.k_2 interactionSource, w1_2 colors, w2.o0_2 shape) {
        this.text = text;
        this.enabled = enabled;
        this.labelStyle = labelStyle;
        this.interactionSource = interactionSource;
        this.colors = colors;
        this.shape = shape;
    }

    @Override
    public final Object invoke(Object fieldArg, Object composerArg, Object changedArg) {
        v8.p_2 innerField = (v8.p_2) fieldArg;
        d2.o_2 composer = (d2.o_2) composerArg;
        int intValue = ((Number) changedArg).intValue();
        // When bits 1 and 2 (mask 6) are clear, the caller has not said whether the inner field
        // changed, so the composer's i check sets 4 if it returns true and 2 otherwise.
        if ((intValue & 6) == 0) {
            intValue |= ((d2.u_2) composer).i(innerField) ? 4 : 2;
        }
        // Mask 0x13 keeps bits 0, 1 and 4; only a result of exactly 18 skips work. For example, 18
        // or 22 gives false, and 19 (force bit set) gives true.
        boolean dirty = (intValue & 0x13) != 18;
        int forced = intValue & 1;
        d2.u_2 composerImpl = (d2.u_2) composer;
        if (composerImpl.S(forced, dirty)) {
            w0_2 defaults = w0_2.a;
            l2.b_2 container = l2.g_2.d(-656940872, new z0_2(this.enabled, this.interactionSource, this.colors, this.shape), composerImpl);
            // Shifting left by 3 and masking with 0x70 moves the inner field's bits 1 to 3 into
            // bits 4 to 6; for example 4 becomes 32.
            defaults.b(this.text, innerField, this.enabled, this.labelStyle, this.interactionSource, this.colors, null, container, composerImpl, intValue << 3 & 0x70);
        } else {
            // Taken when S reports no work, so nothing is emitted.
            composerImpl.V();
        }
        return i8.x_2.a;
    }
}
