/*
 * Two-argument composable lambda that renders a text field. It extends the stored modifier, reads
 * two composition locals and a string resource, and builds a cursor brush from the w1_2 colour
 * set. It then wraps an InputFieldContent as the decoration and passes everything to m1.h_2.a. The
 * same value, enabled flag, interaction source and colour set go to both the field and its
 * decoration.
 */
package compose.content;

import android.content.Context;

import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import compose.content.w0_2;
import compose.content.w1_2;

public final class TextFieldContent implements v8.p_2 {
    public final m1.l0_2 colors;
    public final boolean enabled;
    public final d1.k_2 interactionSource;
    public final m1.k0_2 labelStyle;
    public final p2.t_2 maxLines;
    public final w2.o0_2 minLines;
    public final int modifier;
    public final a4.i0_2 suffix;
    public final w1_2 text;
    public final String value;
    public final v8.l_2 onValueChange;
    public final int prefix;
    public final a4.o0_2 shape;

    public TextFieldContent(p2.t_2 maxLines, w1_2 text, String value, v8.l_2 onValueChange, boolean enabled, a4.o0_2 shape, m1.l0_2 colors, m1.k0_2 labelStyle, int prefix, int modifier, a4.i0_2 suffix, d1.k_2 interactionSource, w2.o0_2 minLines) {
        this.maxLines = maxLines;
        this.text = text;
        this.value = value;
        this.onValueChange = onValueChange;
        this.enabled = enabled;
        this.shape = shape;
        this.colors = colors;
        this.labelStyle = labelStyle;
        this.prefix = prefix;
        this.modifier = modifier;
        this.suffix = suffix;
        this.interactionSource = interactionSource;
        this.minLines = minLines;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        d2.o_2 composer = (d2.o_2) composerArg;
        int intValue = ((Number) changedArg).intValue();
        // Mask 3 keeps the force bit and bit 1; only a value with bit 1 set and bit 0 clear, such
        // as 2 or 6, counts as not dirty.
        boolean dirty = (intValue & 3) != 2;
        int forced = intValue & 1;
        d2.u_2 composerImpl = (d2.u_2) composer;
        if (composerImpl.S(forced, dirty)) {
            composerImpl.a0(-903106918);
            composerImpl.q(false);
            // Starts from maxLines combined with p2.q_2.a through c.
            p2.t_2 base = this.maxLines.c(p2.q_2.a);
            // The first local and the looked-up string are both read and discarded; only the reads
            // themselves happen.
            composerImpl.k(AndroidCompositionLocals_androidKt.a);
            ((Context) composerImpl.k(AndroidCompositionLocals_androidKt.b)).getResources().getString(2131623993);
            float size = a2.y_2.a;
            // Applies w0_2.c and w0_2.b to the base modifier through d_2.a.
            p2.t_2 sized = androidx.compose.foundation.layout.d_2.a(base, w0_2.c, w0_2.b);
            w1_2 text = this.text;
            long colorValue = text.i;
            // The cursor colour comes from text.i, so it follows the w1_2 colour set passed in.
            w2.q0_2 cursorBrush = new w2.q0_2(colorValue);
            // The decoration receives suffix as its labelStyle and minLines as its shape, and the
            // same text object serves as its colors.
            l2.b_2 decoration = l2.g_2.d(-1189274459, new InputFieldContent(this.value, this.enabled, this.suffix, this.interactionSource, text, this.minLines), composerImpl);
            m1.h_2.a(this.value, this.onValueChange, sized, this.enabled, this.shape, this.colors, this.labelStyle, false, this.prefix, this.modifier, this.suffix, null, this.interactionSource, cursorBrush, decoration, composerImpl, 0, 4096);
        } else {
            // Taken when S reports no work, so nothing is emitted.
            composerImpl.V();
        }
        return i8.x_2.a;
    }
}
