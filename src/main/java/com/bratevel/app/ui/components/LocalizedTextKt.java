/*
 * Composable text that shows either the given string or its UiStrings translation, then passes it
 * with all styling arguments to b2_2.b. It first packs a per-parameter change state into dirty and
 * dirty1. It then fills in defaults for the parameters flagged in defaults and keeps the shown
 * string in the composer's stored slot, so translation reruns only on the listed changes. Finally
 * it registers a lambda on the scope returned by u() that calls this same function again with the
 * resolved arguments.
 */
package com.bratevel.app.ui.components;

import a4.o0_2;

import android.content.Context;
import android.content.res.Configuration;

import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import com.bratevel.app.ui.UiStrings;

import d2.d2_2;
import d2.n_2;
import d2.u_2;

import e4.e_2;
import e4.j_2;

import i8.x_2;

import compose.content.b2_2;

public final class LocalizedTextKt {
    public static final void LocalizedText_IbK3jfQ(final String text, p2.t_2 modifier, long color, long fontSize,
            j_2 textOverflow, e4.l_2 fontStyle, e_2 fontFamily, long letterSpacing, l4.l_2 textUnit,
            l4.k_2 fontWeight, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines,
            v8.l_2 oneArgFunction, o0_2 textStyle, boolean localize, d2.o_2 composer, int changed, int changed1,
            int defaults) {
        u_2 composerImpl = (u_2) composer;
        composerImpl.b0(-1919135826);
        // dirty gives every parameter a 3-bit slot: text at bits 1-3, modifier at 4-6, and each
        // later one 3 bits higher. A slot the caller passed as zero is set to 4 when the g, f, e,
        // h or i call on that argument returns true, and to 2 when it returns false.
        int dirty = changed;
        if ((changed & 6) == 0) {
            dirty |= composerImpl.g(text) ? 4 : 2;
        }
        int defaultModifier = defaults & 2;
        // A parameter flagged in defaults gets both low bits of its slot set (0x30 for modifier),
        // whatever the caller passed.
        if (defaultModifier != 0) {
            dirty |= 0x30;
        } else if ((changed & 0x30) == 0) {
            dirty |= composerImpl.g(modifier) ? 32 : 16;
        }
        int defaultColor = defaults & 4;
        if (defaultColor != 0) {
            dirty |= 0x180;
        } else if ((changed & 0x180) == 0) {
            dirty |= composerImpl.f(color) ? 256 : 128;
        }
        int defaultFontSize = defaults & 8;
        if (defaultFontSize != 0) {
            dirty |= 0xc00;
        } else if ((changed & 0xc00) == 0) {
            dirty |= composerImpl.f(fontSize) ? 2048 : 1024;
        }
        int defaultTextOverflow = defaults & 0x10;
        if (defaultTextOverflow != 0) {
            dirty |= 0x6000;
        } else if ((changed & 0x6000) == 0) {
            dirty |= composerImpl.g(textOverflow) ? 16384 : 8192;
        }
        int defaultFontStyle = defaults & 0x20;
        if (defaultFontStyle != 0) {
            dirty |= 0x30000;
        } else if ((changed & 0x30000) == 0) {
            dirty |= composerImpl.g(fontStyle) ? 131072 : 65536;
        }
        int defaultFontFamily = defaults & 0x40;
        if (defaultFontFamily != 0) {
            dirty |= 0x180000;
        } else if ((changed & 0x180000) == 0) {
            dirty |= composerImpl.g(fontFamily) ? 1048576 : 524288;
        }
        int defaultLetterSpacing = defaults & 0x80;
        if (defaultLetterSpacing != 0) {
            dirty |= 0xc00000;
        } else if ((changed & 0xc00000) == 0) {
            dirty |= composerImpl.f(letterSpacing) ? 8388608 : 4194304;
        }
        int defaultTextUnit = defaults & 0x100;
        if (defaultTextUnit != 0) {
            dirty |= 0x6000000;
        } else if ((changed & 0x6000000) == 0) {
            dirty |= composerImpl.g(textUnit) ? 67108864 : 33554432;
        }
        int defaultFontWeight = defaults & 0x200;
        if (defaultFontWeight != 0) {
            dirty |= 0x30000000;
        } else if ((changed & 0x30000000) == 0) {
            dirty |= composerImpl.g(fontWeight) ? 536870912 : 268435456;
        }
        // dirty1 restarts the slot layout for lineHeight through localize: lineHeight at bits 1-3,
        // overflow at 4-6, and so on up to localize at 22-24.
        int dirty1 = changed1;
        int defaultLineHeight = defaults & 0x400;
        if (defaultLineHeight != 0) {
            dirty1 |= 6;
        } else if ((changed1 & 6) == 0) {
            dirty1 |= composerImpl.f(lineHeight) ? 4 : 2;
        }
        int defaultOverflow = defaults & 0x800;
        if (defaultOverflow != 0) {
            dirty1 |= 0x30;
        } else if ((changed1 & 0x30) == 0) {
            dirty1 |= composerImpl.e(overflow) ? 32 : 16;
        }
        int defaultSoftWrap = defaults & 0x1000;
        if (defaultSoftWrap != 0) {
            dirty1 |= 0x180;
        } else if ((changed1 & 0x180) == 0) {
            dirty1 |= composerImpl.h(softWrap) ? 256 : 128;
        }
        int defaultMaxLines = defaults & 0x2000;
        if (defaultMaxLines != 0) {
            dirty1 |= 0xc00;
        } else if ((changed1 & 0xc00) == 0) {
            dirty1 |= composerImpl.e(maxLines) ? 2048 : 1024;
        }
        int defaultMinLines = defaults & 0x4000;
        if (defaultMinLines != 0) {
            dirty1 |= 0x6000;
        } else if ((changed1 & 0x6000) == 0) {
            dirty1 |= composerImpl.e(minLines) ? 16384 : 8192;
        }
        int defaultOnLayout = defaults & 0x8000;
        if (defaultOnLayout != 0) {
            dirty1 |= 0x30000;
        } else if ((changed1 & 0x30000) == 0) {
            dirty1 |= composerImpl.i(oneArgFunction) ? 131072 : 65536;
        }
        // textStyle has no separate default branch. Its slot comes from g(textStyle) only when its
        // default bit is clear and is 2 otherwise; its default value is read later from b2_2.a.
        if ((changed1 & 0x180000) == 0) {
            dirty1 |= (defaults & 0x10000) == 0 && composerImpl.g(textStyle) ? 1048576 : 524288;
        }
        int defaultLocalize = defaults & 0x20000;
        if (defaultLocalize != 0) {
            dirty1 |= 0xc00000;
        } else if ((changed1 & 0xc00000) == 0) {
            dirty1 |= composerImpl.h(localize) ? 8388608 : 4194304;
        }
        // The masks keep bit 0 and the 2-bit of every slot. The second argument to S is therefore
        // false only when bit 0 is clear and every slot has that bit, for example all slots at 2
        // or 6. A single slot at 4 makes it true.
        if (composerImpl.S(dirty & 1, (dirty & 0x12492493) != 306783378 || (dirty1 & 0x492493) != 4793490)) {
            composerImpl.X();
            // When bit 0 of changed is set and B() returns false, the passed values are kept and
            // no default is applied. The only change is that the textStyle slot is cleared when
            // its default bit is set.
            if ((changed & 1) != 0 && !composerImpl.B()) {
                composerImpl.V();
                if ((defaults & 0x10000) != 0) {
                    dirty1 &= ~0x380000;
                }
            } else {
                // A default is applied only where its bit in defaults is set. For example,
                // defaults 0x2 replaces only modifier with p2.q_2.a and keeps every other argument
                // as passed.
                if (defaultModifier != 0) {
                    modifier = p2.q_2.a;
                }
                if (defaultColor != 0) {
                    color = w2.s_2.g;
                }
                if (defaultFontSize != 0) {
                    fontSize = m4.o_2.c;
                }
                if (defaultTextOverflow != 0) {
                    textOverflow = null;
                }
                if (defaultFontStyle != 0) {
                    fontStyle = null;
                }
                if (defaultFontFamily != 0) {
                    fontFamily = null;
                }
                if (defaultLetterSpacing != 0) {
                    letterSpacing = m4.o_2.c;
                }
                if (defaultTextUnit != 0) {
                    textUnit = null;
                }
                if (defaultFontWeight != 0) {
                    fontWeight = null;
                }
                if (defaultLineHeight != 0) {
                    lineHeight = m4.o_2.c;
                }
                if (defaultOverflow != 0) {
                    overflow = 1;
                }
                if (defaultSoftWrap != 0) {
                    softWrap = true;
                }
                if (defaultMaxLines != 0) {
                    maxLines = Integer.MAX_VALUE;
                }
                if (defaultMinLines != 0) {
                    minLines = 1;
                }
                if (defaultOnLayout != 0) {
                    oneArgFunction = null;
                }
                if ((defaults & 0x10000) != 0) {
                    // The default textStyle is read through the composer from b2_2.a. Its slot is
                    // then cleared with 0x380000, which also covers the bit above it, so that slot
                    // reaches b2_2.b as zero.
                    textStyle = (o0_2) composerImpl.k(b2_2.a);
                    dirty1 &= ~0x380000;
                }
                if (defaultLocalize != 0) {
                    localize = true;
                }
            }
            composerImpl.r();
            Context context = (Context) composerImpl.k(AndroidCompositionLocals_androidKt.b);
            Configuration configuration = (Configuration) composerImpl.k(AndroidCompositionLocals_androidKt.a);
            // The shown text is recomputed when the context, configuration, text or localize flag change.
            boolean invalid = composerImpl.g(context) | composerImpl.g(configuration) | ((dirty & 0xe) == 4)
                    | ((dirty1 & 0x1c00000) == 8388608);
            // text counts as changed only when its slot is exactly 4, and localize only when its
            // slot is exactly 0x800000. A defaulted localize slot of 0xc00000 never matches. The |
            // joins keep g(context) and g(configuration) running on every call.
            Object remembered = composerImpl.P();
            if (invalid || remembered == n_2.a) {
                // Either path stores the value that the String cast below reads. With localize
                // false, the untranslated text is stored as is.
                if (localize) {
                    UiStrings uiStrings = UiStrings.INSTANCE;
                    remembered = uiStrings.text(context, text);
                } else {
                    remembered = text;
                }
                composerImpl.k0(remembered);
            }
            String str = (String) remembered;
            // The packed slots are reused for b2_2.b. Modifier and color keep bits 4-9, and text's
            // slot is dropped while str takes its place. fontSize through textUnit move up 3 bits,
            // fontWeight moves through dirty >> 27 into bits 1-3 of the second int, and lineHeight
            // through textStyle also move up 3 bits. The localize slot is not passed. Example: a
            // fontSize slot of 2048 becomes 16384.
            int shiftedDirty = dirty << 3;
            int shiftedDirty1 = dirty1 << 3;
            b2_2.b(str, modifier, color, fontSize, textOverflow, fontStyle, fontFamily, letterSpacing, textUnit,
                    fontWeight, lineHeight, overflow, softWrap, maxLines, minLines, oneArgFunction, textStyle,
                    composerImpl,
                    dirty & 0x3f0 | shiftedDirty & 0xe000 | shiftedDirty & 0x70000 | shiftedDirty & 0x380000
                    | shiftedDirty & 0x1c00000 | shiftedDirty & 0xe000000 | shiftedDirty & 0x70000000,
                    shiftedDirty1 & 0x380 | (dirty >> 27 & 0xe | shiftedDirty1 & 0x70) | shiftedDirty1 & 0x1c00
                    | shiftedDirty1 & 0xe000 | shiftedDirty1 & 0x70000 | shiftedDirty1 & 0x380000
                    | shiftedDirty1 & 0x1c00000, 8);
        } else {
            composerImpl.V();
        }
        // Resolved values are copied into final locals because a lambda can capture only
        // effectively final variables, and several parameters were reassigned with defaults above.
        d2_2 scope = composerImpl.u();
        if (scope != null) {
            final p2.t_2 finalModifier = modifier;
            final long finalColor = color;
            final long finalFontSize = fontSize;
            final j_2 finalTextOverflow = textOverflow;
            final e4.l_2 finalFontStyle = fontStyle;
            final e_2 finalFontFamily = fontFamily;
            final long finalLetterSpacing = letterSpacing;
            final l4.l_2 finalTextUnit = textUnit;
            final l4.k_2 finalFontWeight = fontWeight;
            final long finalLineHeight = lineHeight;
            final int finalOverflow = overflow;
            final boolean finalSoftWrap = softWrap;
            final int finalMaxLines = maxLines;
            final int finalMinLines = minLines;
            final v8.l_2 finalOneArgFunction = oneArgFunction;
            final o0_2 finalTextStyle = textStyle;
            final boolean finalLocalize = localize;
            // The stored lambda passes the resolved values together with the caller's original
            // changed, changed1 and defaults, so the default bits are still set on the next call.
            scope.d = (nextComposer, nextChanged) -> LocalizedText_IbK3jfQ$lambda$1(text, finalModifier, finalColor,
                    finalFontSize, finalTextOverflow, finalFontStyle, finalFontFamily, finalLetterSpacing,
                    finalTextUnit, finalFontWeight, finalLineHeight, finalOverflow, finalSoftWrap, finalMaxLines,
                    finalMinLines, finalOneArgFunction, finalTextStyle, finalLocalize, changed, changed1, defaults,
                    (d2.o_2) nextComposer, (Integer) nextChanged);
        }
    }

    /**
     * Entry point for the scope lambda. It calls LocalizedText_IbK3jfQ with changed | 1 and
     * changed1, each passed through d2.b_2.x, and returns x_2.a.
     */
    private static final x_2 LocalizedText_IbK3jfQ$lambda$1(String text, p2.t_2 modifier, long color, long fontSize,
            j_2 textOverflow, e4.l_2 fontStyle, e_2 fontFamily, long letterSpacing, l4.l_2 textUnit,
            l4.k_2 fontWeight, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines,
            v8.l_2 oneArgFunction, o0_2 textStyle, boolean localize, int changed, int changed1, int defaults,
            d2.o_2 composer, int changedArg) {
        LocalizedText_IbK3jfQ(text, modifier, color, fontSize, textOverflow, fontStyle, fontFamily, letterSpacing,
                textUnit, fontWeight, lineHeight, overflow, softWrap, maxLines, minLines, oneArgFunction, textStyle,
                localize, composer, d2.b_2.x(changed | 1), d2.b_2.x(changed1), defaults);
        return x_2.a;
    }
}
