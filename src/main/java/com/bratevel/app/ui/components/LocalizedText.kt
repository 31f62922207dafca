/*
 * Material Text that shows the UiStrings translation of its string, or the string itself when
 * localize is false. The shown text is remembered per context, configuration, text and localize,
 * so translation reruns only when one of them changes.
 */
package com.bratevel.app.ui.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.bratevel.app.ui.UiStrings

/**
 * Every parameter except localize goes unchanged to Material Text, so LocalizedText can replace
 * Text at any call site. The shown callers pass localize = false for strings that are data rather
 * than interface copy, such as a link preview, a support message or a version string.
 */
@Composable
fun LocalizedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
    localize: Boolean = true,
) {
    val context = LocalContext.current
    // The configuration is read only to serve as a remember key: UiStrings.text is given just the
    // context, but a configuration change such as a locale switch still drops the stored string
    // and translates again.
    val configuration = LocalConfiguration.current
    // With text "Отмена" and localize true, the first composition calls UiStrings.text once. Later
    // recompositions with the same context, configuration, text and flag reuse that result.
    // Changing any one of the four keys runs the lambda again.
    val shown = remember(context, configuration, text, localize) { if (localize) UiStrings.text(context, text) else text }
    // Only the first three arguments are positional, matching Text's text, modifier and color
    // parameters. The rest are named, so their order here does not matter.
    Text(
        shown, modifier, color, fontSize = fontSize, fontStyle = fontStyle, fontWeight = fontWeight,
        fontFamily = fontFamily, letterSpacing = letterSpacing, textDecoration = textDecoration,
        textAlign = textAlign, lineHeight = lineHeight, overflow = overflow, softWrap = softWrap,
        maxLines = maxLines, minLines = minLines, onTextLayout = onTextLayout, style = style,
    )
}
