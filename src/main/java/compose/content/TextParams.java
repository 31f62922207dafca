/*
 * Captures every argument of one b2_2.b text call, along with its two change masks and its default
 * mask, so the call can be replayed later with only a composer. Each invoke re-issues the
 * identical call. Only the change masks are adjusted, and the stored fields never change.
 */
package compose.content;

import compose.content.b2_2;

public final class TextParams implements v8.p_2 {
    /**
     * Change bits for the first parameter group; invoke always sets bit 0 of this mask before
     * passing it through d2.b_2.x.
     */
    public final int $$changed;
    public final int $$changed1;
    /**
     * The default mask is handed to b2_2.b unchanged on every replay, unlike the two change masks.
     */
    public final int $$default;
    public final long background;
    public final long color;
    public final a4.o0_2 fontFamilyResolver;
    public final e4.e_2 fontStyle;
    public final e4.l_2 fontWeight;
    public final long letterSpacing;
    public final int maxLines;
    public final l4.k_2 maxLinesInterface;
    public final int minLines;
    public final p2.t_2 modifier;
    public final v8.l_2 onTextLayout;
    public final int overflow;
    public final boolean softWrap;
    public final e4.j_2 style;
    public final String text;
    public final long textAlign;
    public final l4.l_2 textDecoration;

    /**
     * Stores each argument in its field with no checks, so null or out-of-range values only
     * surface when b2_2.b runs on replay.
     */
    public TextParams(String text, p2.t_2 modifier, long color, long background, e4.j_2 style, e4.l_2 fontWeight, e4.e_2 fontStyle, long letterSpacing, l4.l_2 textDecoration, l4.k_2 maxLinesInterface, long textAlign, int overflow, boolean softWrap, int maxLines, int minLines, v8.l_2 onTextLayout, a4.o0_2 fontFamilyResolver, int changed, int changed1, int defaults) {
        this.text = text;
        this.modifier = modifier;
        this.color = color;
        this.background = background;
        this.style = style;
        this.fontWeight = fontWeight;
        this.fontStyle = fontStyle;
        this.letterSpacing = letterSpacing;
        this.textDecoration = textDecoration;
        this.maxLinesInterface = maxLinesInterface;
        this.textAlign = textAlign;
        this.overflow = overflow;
        this.softWrap = softWrap;
        this.maxLines = maxLines;
        this.minLines = minLines;
        this.onTextLayout = onTextLayout;
        this.fontFamilyResolver = fontFamilyResolver;
        this.$$changed = changed;
        this.$$changed1 = changed1;
        this.$$default = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        d2.o_2 composer = (d2.o_2) composerArg;
        // OR-ing 1 sets the lowest bit before d2.b_2.x; for example, a stored 0 goes in as 1 and a
        // stored 6 as 7.
        int changed = d2.b_2.x(this.$$changed | 1);
        // The second mask goes through d2.b_2.x without the extra bit.
        int changed1 = d2.b_2.x(this.$$changed1);
        b2_2.b(this.text, this.modifier, this.color, this.background, this.style, this.fontWeight, this.fontStyle, this.letterSpacing, this.textDecoration, this.maxLinesInterface, this.textAlign, this.overflow, this.softWrap, this.maxLines, this.minLines, this.onTextLayout, this.fontFamilyResolver, composer, changed, changed1, this.$$default);
        // Returns the shared i8.x_2.a object, the same one on every call.
        return i8.x_2.a;
    }
}
