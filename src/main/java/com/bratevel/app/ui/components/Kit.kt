/*
 * Shared Compose building blocks for the app's screens: full-width action buttons, text buttons,
 * settings rows, country badges, page icons, a display-only switch and spacing. Every composable
 * reads its palette from LocalRumi at composition time and renders text through LocalizedText.
 * Click handling is built from one remembered MutableInteractionSource per element. That source is
 * handed to clickable, which emits press and focus interactions into it, and to pressFeedback and
 * focusOutline, which collect those interactions to animate scale and opacity and to draw a
 * keyboard focus ring. LocalReduceMotion and the current input mode decide whether animations run.
 */
package com.bratevel.app.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.bratevel.app.ui.RumiIcons
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.ui.screens.LocalReduceMotion
import com.bratevel.app.ui.theme.LocalRumi
import com.bratevel.app.ui.theme.actionGradient
import com.bratevel.app.ui.theme.signInActionGradient
import com.bratevel.app.ui.theme.ts
import java.util.Locale

// Easing shared by the press-feedback animations.
val UiEaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * Zero-width border on a transparent brush, for callers that need a BorderStroke value that draws
 * nothing visible.
 */
val NoBorder = BorderStroke(0.dp, SolidColor(Color.Transparent))

// Main full-width action button. The fill is a gradient unless the button is
// secondary or a sign-in action; `content` replaces the leading icon when given.
@Composable
fun Action(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    iconSize: Dp = 20.dp,
    lineHeight: Float = 20f,
    subdued: Boolean = false,
    tonal: Boolean = false,
    signIn: Boolean = false,
    cornerRadius: Dp = if (tonal) 17.dp else 18.dp,
    content: (@Composable () -> Unit)? = null,
) {
    // Modifier order matters below: pressFeedback comes first so the shadow scales with the
    // button, shadow sits before clip so it is not cut off, and padding comes last so the whole
    // padded area stays clickable.
    val colors = LocalRumi.current
    // Remembered so the same source survives recomposition; the clickable, press feedback and
    // focus outline must all share it to see the same press and focus events.
    val interaction = remember { MutableInteractionSource() }
    // signIn is checked before secondary, so a sign-in button uses violet text even when it is
    // also secondary.
    val contentColor = if (signIn) colors.violet else if (secondary) colors.ink else colors.onAction
    val shape = RoundedCornerShape(cornerRadius)
    // Sign-in wins over secondary here too; only a button that is neither gets the gradient fill.
    val fill = if (signIn) {
        Modifier.background(colors.bg)
    } else if (secondary) {
        Modifier.background(if (tonal) colors.soft else colors.surface)
    } else {
        // drawWithCache rebuilds the brush only when the size or the captured values change, not
        // on every frame.
        Modifier.drawWithCache {
            val brush = if (signIn) signInActionGradient(size) else actionGradient(colors, size, subdued)
            onDrawBehind { drawRect(brush) }
        }
    }
    val border = if (secondary) {
        // The border exists only for secondary buttons; a secondary sign-in button gets the
        // stronger 0.46 alpha, any other secondary button 0.26.
        val borderAlpha = if (signIn) 0.46f else 0.26f
        Modifier.border(
            0.8.dp,
            Brush.horizontalGradient(
                listOf(colors.violet.copy(alpha = borderAlpha), colors.violet.copy(alpha = borderAlpha))
            ),
            shape
        )
    } else {
        Modifier
    }
    // Only filled, non-subdued buttons cast the blue drop shadow.
    val shadow = if (!secondary && !subdued) {
        Modifier.dropShadow(
            shape,
            Shadow(radius = 8.dp, color = colors.blue.copy(alpha = 0.1f), offset = DpOffset(0.dp, 3.dp))
        )
    } else {
        Modifier
    }
    // A disabled button keeps its layout but drops to 0.5 alpha, or 0.48 when tonal; clickable is
    // disabled at the same time.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .pressFeedback(interaction, !secondary)
            .alpha(if (enabled) 1f else if (tonal) 0.48f else 0.5f)
            .heightIn(min = 50.dp)
            .then(shadow)
            .clip(shape)
            .then(fill)
            .then(border)
            .focusOutline(interaction, if (secondary) colors.blue else colors.onAction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A custom content slot fully replaces the leading icon; when both are given, leadingIcon
        // is ignored.
        if (content != null) {
            content()
        } else if (leadingIcon != null) {
            Ico(leadingIcon, iconSize, if (secondary) colors.blue else contentColor)
        }
        // weight with fill = false lets long text shrink and wrap without pushing icons out, while
        // short text stays centered. Font size is 15 only for non-tonal secondary buttons,
        // otherwise 17. The line height is raised to at least 22, so the default of 20 becomes 22.
        LocalizedText(
            text,
            Modifier.weight(1f, fill = false),
            color = contentColor,
            textAlign = TextAlign.Center,
            style = ts(
                if (!tonal && secondary) 15f else 17f,
                lineHeight.coerceAtLeast(22f),
                if (tonal) FontWeight.Medium else FontWeight.SemiBold
            )
        )
        if (trailingIcon != null) {
            Ico(trailingIcon, 19.dp, if (secondary) colors.blue else contentColor)
        }
    }
}

// Country badge: a globe for the automatic choice, the flag when one is
// available, otherwise the upper-cased code on a tinted tile.
@Composable
fun CountryIcon(code: String) {
    val colors = LocalRumi.current
    val shape = RoundedCornerShape(13.dp)
    // An empty code and "AUTO" both show the globe tile and return before any flag lookup.
    if (code.isEmpty() || code == "AUTO") {
        Box(
            Modifier.size(39.dp).clip(shape).background(colors.blueSoft),
            contentAlignment = Alignment.Center
        ) {
            Ico(RumiIcons.Globe, 23.dp, colors.blue)
        }
        return
    }
    // rememberFlag may return null; the code then falls back to a text tile instead of an image.
    val flag = rememberFlag(code)
    if (flag != null) {
        Box(
            Modifier.size(39.dp).clip(shape).background(colors.soft).border(1.dp, colors.line, shape)
        ) {
            Image(flag, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        return
    }
    // In dark theme every code gets the same neutral colors; the per-country tints apply only in
    // light theme, and comparing upper-cased codes makes "de" and "DE" equivalent.
    val (background, foreground) = if (colors.dark) {
        colors.soft to colors.muted
    } else {
        when (code.uppercase(Locale.ROOT)) {
            "DE" -> Color(0xFFFFF4DB) to Color(0xFF8A641E)
            "GB" -> Color(0xFFF1EEFE) to Color(0xFF6C56A6)
            "NL" -> Color(0xFFFFF1E8) to Color(0xFFAF5930)
            "SE" -> Color(0xFFE9F1FF) to Color(0xFF3868A7)
            else -> colors.soft to colors.ink
        }
    }
    Box(
        Modifier.size(39.dp).clip(shape).background(background).border(1.dp, colors.line, shape),
        contentAlignment = Alignment.Center
    ) {
        // Only the first three upper-cased characters are shown, so "abcd" renders as "ABC".
        LocalizedText(
            code.uppercase(Locale.ROOT).take(3),
            color = foreground,
            style = ts(11f, 13f, FontWeight.Bold, 0.3f)
        )
    }
}

/**
 * Icon with a null contentDescription, so it is treated as decorative and skipped by accessibility
 * services; the size is applied after the caller's modifier.
 */
@Composable
fun Ico(icon: ImageVector, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    Icon(icon, contentDescription = null, modifier = modifier.size(size), tint = tint)
}

// Settings-style row; the account-deletion entry is drawn in the error color.
@Composable
fun ListRow(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compactIcon: Boolean = false,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    role: Role = Role.Button,
) {
    val colors = LocalRumi.current
    val iconSize = if (compactIcon) 20.dp else 21.dp
    // Exact string comparison on the title, so any difference in wording, case or spacing leaves
    // the row in the normal colors.
    val danger = title == "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442 RUMI"
    val textColor = if (danger) colors.errorText else colors.ink
    // tap rather than buttonTap: the row gets a focus outline and the given role, but no press
    // scale or fade.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .clip(RoundedCornerShape(16.dp))
            .tap(role = role, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Box(
                Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (danger) colors.errorText.copy(alpha = 0.08f) else colors.blueSoft),
                contentAlignment = Alignment.Center
            ) {
                Ico(icon, iconSize, if (danger) colors.errorText else colors.blue)
            }
        }
        // weight(1f) makes the text column take all remaining width, which pushes the trailing
        // element to the far end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            LocalizedText(title, color = textColor, style = ts(15f, 21f))
            if (subtitle != null) {
                LocalizedText(subtitle, color = colors.muted, style = ts(13f, 16f))
            }
        }
        // With no trailing content, a chevron is shown by default.
        if (trailing != null) {
            trailing()
        } else {
            Ico(RumiIcons.ChevronRight, 17.dp, colors.muted)
        }
    }
}

/**
 * Fixed 60 dp rounded tile with a blue-tinted background; only the glyph size is adjustable.
 */
@Composable
fun PageIcon(icon: ImageVector, size: Dp = 23.dp) {
    val colors = LocalRumi.current
    Box(
        Modifier.size(60.dp).clip(RoundedCornerShape(20.dp)).background(colors.blueSoft),
        contentAlignment = Alignment.Center
    ) {
        Ico(icon, size, colors.blue)
    }
}

// Display-only switch; the thumb slides by animating its start padding.
@Composable
fun RumiSwitch(checked: Boolean) {
    // The track is 44 dp wide with 3 dp padding on each side, leaving 38 dp for a 20 dp thumb. The
    // maximum travel is 38 − 20 = 18 dp, so an offset of 18 puts the thumb flush against the right
    // edge.
    val colors = LocalRumi.current
    // With reduced motion the tween lasts 0 ms, so the thumb jumps straight to its target.
    val offset by animateFloatAsState(
        if (checked) 18f else 0f,
        tween(if (LocalReduceMotion.current) 0 else 200),
        label = "sw"
    )
    // The switch has no click handling of its own; the caller must toggle checked, for example
    // through a row's onClick.
    Box(
        Modifier
            .size(44.dp, 26.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (checked) colors.action else colors.line)
            .padding(3.dp)
    ) {
        Box(
            Modifier
                .padding(start = offset.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
    }
}

/**
 * Lighter button with a blue label and no fill; unlike Action, it uses the standard buttonTap
 * press and focus handling.
 */
@Composable
fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: ImageVector? = null,
    iconSize: Dp = 19.dp,
    lineHeight: Float = 18f,
    enabled: Boolean = true,
) {
    val colors = LocalRumi.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .alpha(if (enabled) 1f else 0.5f)
            .buttonTap(enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            Ico(leadingIcon, iconSize, colors.blue)
        }
        // The line height is raised to at least 21, so the default of 18 becomes 21.
        LocalizedText(
            text,
            Modifier.weight(1f, fill = false),
            color = colors.blue,
            textAlign = TextAlign.Center,
            style = ts(16f, lineHeight.coerceAtLeast(21f))
        )
        if (trailingIcon != null) {
            Ico(trailingIcon, iconSize, colors.blue)
        }
    }
}

/**
 * Zero width keeps the spacer from affecting row layouts; it only adds vertical space.
 */
@Composable
fun VSpace(height: Dp) {
    Spacer(Modifier.size(0.dp, height))
}

// Clickable with press feedback and a keyboard focus outline, no ripple.
@Composable
fun Modifier.buttonTap(enabled: Boolean = true, label: String? = null, onClick: () -> Unit): Modifier {
    // One source per modified element, remembered so press and focus state persist across
    // recompositions.
    val interaction = remember { MutableInteractionSource() }
    // pressFeedback runs with filled = false here, so a press fades to 0.78 alpha.
    return pressFeedback(interaction)
        .focusOutline(interaction)
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClickLabel = label?.let { UiStrings.text(it) },
            role = Role.Button,
            onClick = onClick
        )
}

// Draws a rounded outline inside the bounds while the element has focus in
// keyboard input mode and is not pressed.
@Composable
fun Modifier.focusOutline(
    interaction: MutableInteractionSource,
    color: Color = LocalRumi.current.blue,
): Modifier {
    val focused by interaction.collectIsFocusedAsState()
    val pressed by interaction.collectIsPressedAsState()
    // The ring is only shown in keyboard mode, so touch focus never draws it.
    val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    return drawWithContent {
        // The outline is drawn after the content so it sits on top.
        drawContent()
        if (focused && keyboard && !pressed) {
            // The 4 dp inset keeps the stroke inside the bounds. For a 100 × 50 dp element, the
            // ring is 92 × 42 dp starting at (4, 4); coerceAtLeast stops elements smaller than 8
            // dp from producing negative sizes.
            val inset = 4.dp.toPx()
            val width = (size.width - inset * 2).coerceAtLeast(0f)
            val height = (size.height - inset * 2).coerceAtLeast(0f)
            drawRoundRect(
                color,
                topLeft = Offset(inset, inset),
                size = Size(width, height),
                cornerRadius = CornerRadius(12.dp.toPx()),
                style = Stroke(width = 2.dp.toPx())
            )
        }
    }
}

// Scales down slightly and fades while pressed; scaling is skipped with
// reduced motion or keyboard input.
@Composable
private fun Modifier.pressFeedback(interaction: MutableInteractionSource, filled: Boolean = false): Modifier {
    val pressed by interaction.collectIsPressedAsState()
    val reduceMotion = LocalReduceMotion.current
    val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // A single spec drives both scale and opacity; a 0 ms duration makes changes instant under
    // reduced motion.
    val spec = tween<Float>(if (!reduceMotion) 120 else 0, easing = UiEaseOut)
    // 0.985 shrinks a 300 dp wide button to 295.5 dp. Keyboard presses only fade, so focus-driven
    // activation does not jiggle the layout.
    val scale by animateFloatAsState(
        if (pressed && !reduceMotion && !keyboard) 0.985f else 1f,
        spec,
        label = "buttonScale"
    )
    // Opacity still changes with reduced motion or keyboard input, just without scaling; filled
    // buttons fade to 0.8 and the rest to 0.78.
    val opacity by animateFloatAsState(
        if (pressed) (if (filled) 0.8f else 0.78f) else 1f,
        spec,
        label = "buttonOpacity"
    )
    // graphicsLayer changes only drawing, so the scale and fade never alter measured size or the
    // layout of neighboring elements.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
        alpha = opacity
    }
}

/**
 * Clickable with a focus outline but no press scale or fade, and with a configurable role; the
 * optional label is passed through UiStrings.text before use.
 */
@Composable
fun Modifier.tap(
    enabled: Boolean = true,
    role: Role = Role.Button,
    label: String? = null,
    onClick: () -> Unit,
): Modifier {
    val interaction = remember { MutableInteractionSource() }
    return focusOutline(interaction)
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClickLabel = label?.let { UiStrings.text(it) },
            role = role,
            onClick = onClick
        )
}
