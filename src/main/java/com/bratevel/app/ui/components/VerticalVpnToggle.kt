/*
 * Draws a vertical VPN switch as a rounded track with a thumb, in two layouts: a classic one where
 * the thumb springs to a height derived from the connection state, and a slider one where the
 * caller places the thumb and receives drag steps and release velocity as fractions of the track
 * height. Taps and accessibility clicks both go through the dispatch gate, while drags call the
 * caller's callbacks directly. Every size is scaled from a base design height, and all animations
 * become instant snaps when motion is reduced or the control is not interactive.
 */
package com.bratevel.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.RumiIcons
import com.bratevel.app.ui.UiStrings

/**
 * Sizes passed in as plain floats (thumbCenterY, thumbOffsetX) are in dp at the base design height
 * and are multiplied by scale before use.
 */
@Composable
fun VerticalVpnToggle(
    connection: Connection,
    label: String,
    reducedMotion: Boolean,
    interactive: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 190.dp,
    thumbCenterY: Float? = null,
    sliderMode: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    dragDispatchGate: VpnToggleDispatchGate = remember { VpnToggleDispatchGate() },
    showCheck: Boolean = connection == Connection.CONNECTED,
    showProgress: Boolean = false,
    progress: Double = 0.0,
    thumbOffsetX: Float = 0f,
    onDragStart: () -> Unit = {},
    onDragMove: (Double) -> Unit = {},
    onDragEnd: (Double, Boolean) -> Unit = { _, _ -> },
) {
    // The slider layout is designed for a 194dp tall track, the classic one for 190dp.
    val baseHeight = if (sliderMode) 194f else 190f
    // The ratio is capped at 1, so a taller track never enlarges the parts: a classic toggle 95dp
    // high gets scale 0.5, while one 250dp high keeps scale 1.
    val scale = (height.value / baseHeight).coerceIn(0f, 1f)
    val pressed by interactionSource.collectIsPressedAsState()
    // The toggleable click and the semantics click share this lambda, so both go through the same
    // gate with the current connection and label.
    val onTap: () -> Unit = { dragDispatchGate.dispatch(connection, label, onToggle) }
    // These wrappers let the pointerInput coroutine, which restarts only when connection changes,
    // always call the newest callbacks without restarting the gesture.
    val startDrag by rememberUpdatedState(onDragStart)
    val moveDrag by rememberUpdatedState(onDragMove)
    val finishDrag by rememberUpdatedState(onDragEnd)
    // Only DISCONNECTING blocks input; it turns off the drag handler, the toggleable and the
    // semantics click together.
    val canToggle = connection != Connection.DISCONNECTING
    val drag = if (sliderMode && canToggle && interactive) {
        // Keying on connection restarts the gesture coroutine on every state change, and that
        // restart is what can trigger the cleanup in the finally block.
        Modifier.pointerInput(connection) {
            val velocityTracker = VelocityTracker()
            var dragging = false
            try {
                // Moves and end velocity are divided by the track height in pixels, so a 30px
                // upward step on a 300px track is reported as -0.1 and a 600px/s release as 2.0
                // track heights per second; a cancel reports zero velocity with false.
                detectVerticalDragGestures(
                    onDragStart = {
                        velocityTracker.resetTracking()
                        dragging = true
                        startDrag()
                    },
                    onDragEnd = {
                        dragging = false
                        finishDrag(
                            (velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE)).y /
                                size.height).toDouble(),
                            true,
                        )
                    },
                    onDragCancel = {
                        dragging = false
                        finishDrag(0.0, false)
                    },
                    onVerticalDrag = { change, dragAmount ->
                        velocityTracker.addPosition(change.uptimeMillis, change.position)
                        moveDrag((dragAmount / size.height).toDouble())
                    },
                )
            } finally {
                // A gesture interrupted mid-drag is reported as cancelled.
                if (dragging) {
                    // The dragging flag is cleared by both onDragEnd and onDragCancel, so this
                    // fires only when the coroutine is cancelled mid-drag and never reports the
                    // same drag twice.
                    finishDrag(0.0, false)
                }
            }
        }
    } else {
        // Without slider mode, or while the toggle is disabled or not interactive, no drag handler
        // is attached.
        Modifier
    }
    // Animations run only when motion is allowed and the control is interactive; otherwise snap()
    // moves every value straight to its target.
    val animated = !reducedMotion && interactive
    // In slider mode the target is fixed at 0 because the thumb's vertical place comes from
    // thumbCenter instead of this value.
    val position by animateFloatAsState(
        targetValue = if (sliderMode) 0f else vpnTogglePosition(connection),
        animationSpec = if (animated) spring(dampingRatio = 1f, stiffness = 650f) else snap(),
        label = "vpn-toggle-position",
    )
    // Pressed state comes from the interaction source shared with toggleable, so the thumb shrinks
    // to 96% while the track is held.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = if (animated) spring(dampingRatio = 1f, stiffness = 1000f) else snap(),
        label = "vpn-toggle-press",
    )
    val trackShape = RoundedCornerShape(((if (sliderMode) 35 else 50) * scale).dp)
    val thumbShape = if (sliderMode) RoundedCornerShape((29 * scale).dp) else CircleShape
    val trackWidth = (if (sliderMode) 94 else 96) * scale
    val thumbWidth = (if (sliderMode) 82 else 80) * scale
    val thumbHeight = (if (sliderMode) 96 else 80) * scale
    // When the caller gives no centre, the thumb rests at 140dp of the base design, its lowest
    // place.
    val thumbCenter = (thumbCenterY ?: 140f) * scale
    // How far the thumb has been lifted from its resting centre (140dp) towards the top (54dp).
    val lift = ((140f - (thumbCenterY ?: 140f)) / 86f).coerceIn(0f, 1f)
    val connected = connection == Connection.CONNECTED
    val accent = Color(if (connected) 0xFF19C688 else 0xFFC8A0EC)
    // The check fades in over 240ms, and the same value also drives its slight growth in the
    // graphics layer below.
    val checkAlpha by animateFloatAsState(
        targetValue = if (showCheck) 1f else 0f,
        animationSpec = if (animated) tween(240) else snap(),
        label = "vpn-toggle-check",
    )
    // Clipping comes before the background and border so the gradient follows the rounded track
    // shape, and the drag handler sits ahead of toggleable in the same chain.
    Box(
        modifier = modifier
            .size(trackWidth.dp, height)
            .then(drag)
            .clip(trackShape)
            .background(Brush.verticalGradient(listOf(Color(0xFF9C5CFA), Color(0xFF8840ED), Color(0xFF692FCA))))
            .border(1.5.dp, Color(0xFFC8A0EC), trackShape)
            .toggleable(
                value = connected,
                interactionSource = interactionSource,
                indication = null,
                enabled = canToggle,
                role = Role.Switch,
                onValueChange = { onTap() },
            )
            .semantics {
                // The label and the state label are passed through UiStrings.text before reaching
                // accessibility services.
                contentDescription = UiStrings.text(label)
                stateDescription = UiStrings.text(vpnToggleStateLabel(connection))
                // The custom click action is added only while toggling is allowed, matching the
                // enabled flag given to toggleable.
                if (canToggle) {
                    onClick(label = UiStrings.text(label)) {
                        onTap()
                        // Returning true reports the action as handled.
                        true
                    }
                }
            }
            .testTag("home-vpn-toggle"),
        contentAlignment = Alignment.TopCenter,
    ) {
        if (sliderMode) {
            // Glow behind the thumb, tinted by the connection state.
            Canvas(Modifier.matchParentSize()) {
                val glowCenter = Offset(size.width / 2, thumbCenter.dp.toPx())
                val glowRadius = (75 * scale).dp.toPx()
                // A track height of zero gives scale 0 and so radius 0, in which case the glow is
                // skipped.
                if (glowRadius > 0f) {
                    // A connected glow grows with lift while a disconnected one fades with it: at
                    // lift 0.5 the alpha is 0.3 when connected and 0.165 otherwise.
                    val glowAlpha = if (connected) lift * 0.6f else (1 - lift) * 0.33f
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(accent.copy(alpha = glowAlpha), Color.Transparent),
                            center = glowCenter,
                            radius = glowRadius,
                        ),
                    )
                }
            }
        }
        val thumbBackground = if (sliderMode) {
            Modifier.background(Brush.linearGradient(listOf(Color.White, Color(0xFFF9F9FC), Color(0xFFDEDFE5))))
        } else {
            Modifier.background(Color.White)
        }
        // The thumb starts at the top centre of the track and is moved into place only by
        // translation in its graphics layer.
        Box(
            modifier = Modifier
                .size(thumbWidth.dp, thumbHeight.dp)
                .graphicsLayer {
                    scaleX = pressScale
                    scaleY = pressScale
                    // Multiplying by density turns the scaled dp offset into the pixels that
                    // translation expects.
                    translationX = density * (thumbOffsetX * scale)
                    translationY = if (sliderMode) {
                        // The top edge sits half a thumb above the centre: at scale 1 with centre
                        // 140 and height 96 it is 92dp from the top.
                        density * (thumbCenter - thumbHeight / 2)
                    } else {
                        // Position 0 puts the thumb 102dp down and position 1 puts it 8dp down;
                        // CONNECTING at 0.72 gives 0.28 × 94 + 8 = 34.32dp.
                        density * ((1.0f - position.coerceIn(0f, 1f)) * (94 * scale) + 8 * scale)
                    }
                }
                .shadow((6 * scale).dp, thumbShape)
                .clip(thumbShape)
                .then(thumbBackground)
                .testTag("home-vpn-thumb"),
            contentAlignment = Alignment.Center,
        ) {
            if (sliderMode) {
                // The inner tint follows the same lift rule as the track glow, at lower strength.
                val innerGlowAlpha = if (connected) 0.33f * lift else 0.19f * (1 - lift)
                Box(
                    Modifier
                        .matchParentSize()
                        .background(Brush.radialGradient(listOf(accent.copy(alpha = innerGlowAlpha), Color.Transparent))),
                )
            }
            // The check needs slider mode, a connected state and showCheck together; otherwise the
            // progress ring or nothing is shown.
            if (sliderMode && connected && showCheck) {
                Ico(
                    RumiIcons.Check,
                    35.5.dp * scale,
                    Color(0xFF8840ED),
                    Modifier
                        .graphicsLayer {
                            alpha = checkAlpha
                            // Scale goes from 0.9 to 1 as alpha goes from 0 to 1, and scaleY
                            // copies the value just set on scaleX.
                            scaleX = checkAlpha * 0.1f + 0.9f
                            scaleY = scaleX
                        }
                        .testTag("home-vpn-connected-check"),
                )
            } else if (sliderMode && showProgress) {
                // Progress ring: a faint full circle with a rotating quarter arc.
                Canvas(Modifier.size((26 * scale).dp)) {
                    val ringColor = Color(0xFF8840ED)
                    val stroke = Stroke(width = (3.2.dp * scale).toPx(), cap = StrokeCap.Round)
                    drawCircle(color = ringColor.copy(alpha = 0.2f), style = stroke)
                    // The arc turns once per 0.9 of progress, so 0.45 starts it at 180°; without
                    // animation it stays fixed at 0°.
                    drawArc(
                        color = ringColor,
                        startAngle = if (animated) (progress / 0.9 * 360).toFloat() else 0f,
                        sweepAngle = 90f,
                        useCenter = false,
                        style = stroke,
                    )
                }
            } else if (!sliderMode) {
                // The image has no content description because the track's semantics already
                // describe the control.
                Image(
                    painter = painterResource(R.drawable.rumi_toggle_rocket),
                    contentDescription = null,
                    modifier = Modifier.size((70 * scale).dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Gives the classic thumb height as a fraction of its travel; the else branch covers IDLE,
 * OFFLINE, ERROR and DENIED, which all rest at the bottom.
 */
fun vpnTogglePosition(connection: Connection): Float = when (connection) {
    Connection.CONNECTED -> 1f
    Connection.CONNECTING, Connection.RECONNECTING -> 0.72f
    // DISCONNECTING sits at 0.28, the mirror of the 0.72 used while connecting.
    Connection.DISCONNECTING -> 0.28f
    else -> 0f
}

/**
 * The when has no else branch, so a new Connection value will not compile until it gets a label
 * here.
 */
fun vpnToggleStateLabel(connection: Connection): String = when (connection) {
    Connection.CONNECTED -> "VPN \u0432\u043a\u043b\u044e\u0447\u0451\u043d"
    Connection.CONNECTING -> "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f\u2026"
    Connection.RECONNECTING -> "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u043c \u0441\u0432\u044f\u0437\u044c\u2026"
    Connection.DISCONNECTING -> "\u041e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f\u2026"
    Connection.OFFLINE -> "\u041d\u0435\u0442 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0430"
    Connection.ERROR -> "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f"
    Connection.DENIED -> "\u041d\u0443\u0436\u043d\u043e \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 VPN"
    Connection.IDLE -> "VPN \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d"
}
