/*
 * Renders the home screen's rocket toggle scene: a vertical VPN switch whose thumb is a rocket
 * that launches into the hero space while connected. RocketConnectionScene keeps the drag state, a
 * saveable RocketMotion engine and a HeroMotionClock, and derives one pose per composition from
 * the elapsed time, the layout and any drag in progress. The pose goes to Hero, and the thumb
 * centre and drag callbacks go to VerticalVpnToggle. ConnectionRocket draws the rocket itself with
 * optional smoke and flame. A frame loop advances the saved elapsed time until the rocket comes to
 * rest, and connection phase changes trigger haptics and a shake.
 */
package com.bratevel.app.ui.components

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.Tone
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Draws the rocket at [pose], with optional takeoff smoke ([smokeProgress]) and an animated
 * exhaust flame ([flame], pulsing with [time] in seconds).
 */
@Composable
fun ConnectionRocket(
    pose: RocketPose,
    scale: Float,
    time: Double,
    flame: Boolean,
    smokeProgress: Float? = null,
) {
    // The box is square at 66 dp times the caller's scale, and the pose's own scale is applied on
    // top of it by the graphics layer.
    val rocketSize = 66.dp * scale
    Box(
        modifier = Modifier
            .size(rocketSize)
            .graphicsLayer {
                // Pose coordinates are in dp; centre the rocket on the pose point.
                translationX = density * pose.point.x.toFloat() - size.width / 2
                translationY = density * pose.point.y.toFloat() - size.height / 2
                // rotationZ is in degrees around the layer centre, so the pose rotation must also
                // be in degrees.
                rotationZ = pose.rotation.toFloat()
                scaleX = pose.scale.toFloat()
                scaleY = pose.scale.toFloat()
            }
            .testTag("home-flight-rocket"),
    ) {
        // A null progress draws no smoke at all. Zero progress still creates the Canvas, but every
        // puff is then skipped because its alpha is zero.
        if (smokeProgress != null) {
            Canvas(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(0.dp, 45.dp * scale)
                    .size(52.dp * scale, 42.dp * scale)
                    .testTag("home-rocket-takeoff-smoke"),
            ) {
                // Four puffs, each starting a little later and drifting to alternating sides.
                for (i in 0 until 4) {
                    val puff = i.toFloat()
                    val delay = 0.1f * puff
                    // Each puff maps overall progress onto its own 0..1 range. With smokeProgress
                    // 0.6, puff 2 has delay 0.2 and gets local = 0.4 / 0.8 = 0.5.
                    val local = ((smokeProgress - delay) / (1f - delay)).coerceIn(0f, 1f)
                    val side = if (i % 2 == 0) -1f else 1f
                    // For puff 2 at local 0.5 the side is -1, so x = (0.23 × -0.5 + 0.5) = 0.385
                    // of the width and y = 0.56 of the height, a drift left and down.
                    val center = Offset(
                        ((puff * 0.045f + 0.14f) * (side * local) + 0.5f) * size.width,
                        (0.52f * local + 0.3f) * size.height,
                    )
                    // For local 0.5 this gives a radius of 0.175 of the width, which grows to 0.24
                    // at local 1.
                    val radius = (0.13f * local + 0.11f) * size.width
                    // Alpha rises from zero and then fades. It is 0.234 at local 0.5 and 0.216 at
                    // local 1, so no puff ever goes fully opaque.
                    val alpha = ((1f - local * 0.7f) * (0.72f * local)).coerceIn(0f, 1f)
                    // This skips puffs that have not started yet, where local is 0 and alpha is
                    // therefore 0.
                    if (radius > 0f && alpha > 0f) {
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    Color(0xFFF2F2F5).copy(alpha = alpha),
                                    Color(0xFFB7BBC9).copy(alpha = alpha * 0.65f),
                                    Color.Transparent,
                                ),
                                center = center,
                                radius = radius,
                            ),
                            radius = radius,
                            center = center,
                        )
                    }
                }
            }
        }
        if (flame) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(0.dp, 55.dp * scale)
                    .size(18.dp * scale, 28.dp * scale)
                    .graphicsLayer {
                        // With the origin at the top edge, the flicker stretches the flame down
                        // from the nozzle instead of around its middle.
                        transformOrigin = TransformOrigin(0.5f, 0f)
                        // The flame pulses with a period of 0.52 s, and its vertical scale swings
                        // between 0.89 and 1.05.
                        scaleY = (sin(time * 2 * PI / 0.52) * 0.08 + 0.97).toFloat()
                    }
                    .drawWithCache {
                        val width = size.width
                        val height = size.height
                        // The path runs from 0.3 of the width at the top down to a tip at the
                        // bottom centre and back to 0.7. drawWithCache rebuilds it only when the
                        // size changes.
                        val flamePath = Path()
                        flamePath.moveTo(0.3f * width, 0f)
                        flamePath.cubicTo(width * 0.04f, height * 0.23f, width * 0.39f, height * 0.6f, width * 0.5f, height)
                        flamePath.cubicTo(width * 0.61f, height * 0.6f, width * 0.96f, height * 0.23f, width * 0.7f, 0f)
                        flamePath.close()
                        val outerBrush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFD5F6FF),
                                Color(0xFFFFF5C0),
                                Color(0xFFFFB64F),
                                Color(0xCCF47526),
                                Color.Transparent,
                            ),
                        )
                        val innerBrush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFE2FAFF),
                                Color(0xFFFFFEF0),
                                Color(0xFFFFE4A3),
                                Color.Transparent,
                            ),
                        )
                        // The outer flame is drawn first so that the scaled inner core paints over
                        // it.
                        onDrawBehind {
                            drawPath(flamePath, outerBrush)
                            // Smaller, brighter core of the flame.
                            scale(0.55f, 0.7f, Offset(width / 2, 0f)) {
                                drawPath(flamePath, innerBrush)
                            }
                        }
                    }
                    .testTag("home-rocket-flame"),
            )
        }
        // The image fills the rocket box and is shifted down by 2.55% of the rocket size.
        Image(
            painter = painterResource(R.drawable.rumi_connection_rocket),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().offset(0.dp, rocketSize * 0.0255f),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Home hero scene: the astronaut space above a vertical VPN toggle whose thumb is the rocket.
 * Dragging the rocket and releasing it past the switch point dispatches [onAction] through [gate].
 */
@Composable
fun RocketConnectionScene(
    connection: Connection,
    label: String,
    tone: Tone,
    reduceMotion: Boolean,
    visible: Boolean,
    trackHeight: Dp,
    bottomInset: Dp,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    gate: VpnToggleDispatchGate = remember { VpnToggleDispatchGate() },
    treatErrorAsOn: Boolean = false,
) {
    // This flag decides whether haptics, the shake, the optimistic pending target and the frame
    // clock run at all.
    val active = rememberSceneMotionActive(visible)
    val view = LocalView.current
    val shake = remember { Animatable(0f) }
    // This is plain remember, so after recreation it starts equal to the current phase, and the
    // phase effect does not replay haptics or the shake.
    var lastPhase by remember { mutableStateOf(connection) }
    // This value is saveable and is updated only outside RECONNECTING. During a reconnect it
    // therefore still says whether the phase before it was CONNECTED.
    var previouslyConnected by rememberSaveable { mutableStateOf(false) }

    val connected = connection == Connection.CONNECTED
    val reconnectingAfterConnected = connection == Connection.RECONNECTING && previouslyConnected
    val busy = connected || connection == Connection.CONNECTING || connection == Connection.RECONNECTING
    // && binds tighter than ||, so ERROR or OFFLINE counts as on only when treatErrorAsOn is set.
    val isOn = busy || treatErrorAsOn && listOf(Connection.ERROR, Connection.OFFLINE).contains(connection)

    var dragCenter by remember { mutableStateOf<Double?>(null) }
    // This starts at 140.0, the same centre the settled test below treats as the resting thumb
    // position.
    var dragStart by remember { mutableDoubleStateOf(RocketLayout.BOTTOM) }
    var dragOffset by remember { mutableDoubleStateOf(0.0) }

    // Optimistic target after a drag, cleared after a short hold.
    var pending by remember(connection, active) { mutableStateOf<Boolean?>(null) }
    // Setting a new value restarts the effect, so each drag gets its own full 800 ms hold before
    // the target falls back to busy.
    LaunchedEffect(pending) {
        if (pending != null) {
            delay(800L)
            pending = null
        }
    }

    // Haptics and shake on a phase change.
    LaunchedEffect(connection) {
        if (connection != Connection.RECONNECTING) {
            previouslyConnected = connected
        }
        // On first composition lastPhase already equals connection, so nothing fires for the
        // initial phase.
        val changed = lastPhase != connection
        lastPhase = connection
        if (!changed) return@LaunchedEffect
        val failed = connection == Connection.ERROR || connection == Connection.DENIED
        if (active) {
            // The CONFIRM and REJECT feedback constants exist only from API 30, so older devices
            // get no phase haptic.
            if ((connected || failed) && Build.VERSION.SDK_INT >= 30) {
                view.performHapticFeedback(if (connected) HAPTIC_CONFIRM else HAPTIC_REJECT)
            }
        }
        // Snapping to zero first cancels any shake still running, so a new phase never inherits a
        // half-finished offset.
        shake.snapTo(0f)
        if (!failed || !active || reduceMotion) return@LaunchedEffect
        shake.animateTo(
            0f,
            keyframes {
                // The shake swings -7, 6, -4, 2 and returns to 0 at 420 ms. It is read as a
                // horizontal offset while the rocket is docked.
                durationMillis = 420
                -7f at 76
                6f at 160
                -4f at 244
                2f at 328
            },
        )
    }

    // A toggle plays a tick first and then runs the caller's action.
    val onToggle: () -> Unit = {
        view.performHapticFeedback(HAPTIC_TICK)
        onAction()
    }

    // Elapsed time is saved in milliseconds, and the clock is seeded with it so motion resumes
    // where it stopped after recreation.
    val elapsed = rememberSaveable { mutableLongStateOf(0L) }
    val clock = remember { HeroMotionClock(elapsed.longValue) }
    // The motion engine survives recreation through the byte-array saver below.
    val motion = rememberSaveable(saver = rocketMotionSaver) { RocketMotion() }

    BoxWithConstraints(modifier = modifier) {
        // This is clamped at zero so an oversized track or inset cannot give a negative hero
        // height.
        val spaceHeight = (maxHeight - trackHeight - bottomInset).coerceAtLeast(0.dp)
        val layout = RocketLayout(
            maxWidth.value.toDouble(),
            maxHeight.value.toDouble(),
            spaceHeight.value.toDouble(),
            bottomInset.value.toDouble(),
            trackHeight.value.toDouble(),
            false,
        )
        val now = elapsed.longValue / 1000.0
        // For up to 800 ms after a committed drag, the dropped target overrides the real busy
        // state, so the thumb does not snap back before the phase changes.
        val wantsOn = pending ?: busy
        // The engine is handed the current target, time and layout on every composition, before
        // any pose or dock query below reads it.
        motion.configure(connected || reconnectingAfterConnected, now, layout, reduceMotion, wantsOn, RocketMotion.TAKEOFF_SMOKE_SECONDS)
        // A drag in progress overrides the engine's thumb position.
        val thumbCenter = dragCenter ?: motion.thumbCenterY(now)
        val docked = motion.isDocked(now)
        // While a docked rocket is being dragged, its pose follows the finger. Otherwise the pose
        // comes from the time-based motion.
        var pose = if (dragCenter != null && docked) motion.visualDock(thumbCenter, layout) else motion.pose(now, layout)
        if (docked) {
            // The shake only moves a docked rocket, scaled by the track scale so the offset
            // matches the track's size.
            pose = pose.copy(point = pose.point.plus(RocketPoint(layout.trackScale * shake.value.toDouble(), 0.0)))
        }
        // The scene counts as at rest only when off, docked and within 0.0001 of 140.0. That stops
        // the frame loop below.
        val settled = !wantsOn && docked && abs(thumbCenter - RocketLayout.BOTTOM) < 0.0001
        val speedSquared = pose.velocity.x * pose.velocity.x + pose.velocity.y * pose.velocity.y
        // When docked, the flame shows once the thumb centre is at or below 97.0. In flight it
        // shows above a speed of 2, since 2 squared is 4.
        val thrusting = !reduceMotion && (if (docked) thumbCenter <= 97.0 else speedSquared > 4.0)
        val smoke = if (connected && !reduceMotion) motion.takeoffSmokeProgress(now) else null
        val launched = connected && (reduceMotion || !docked)
        // The floor of 0.01 keeps the drag conversions below from dividing by zero.
        val trackScale = layout.trackScale.coerceAtLeast(0.01)

        // Frame clock: runs only while the scene is animating and not yet at rest.
        LaunchedEffect(active, reduceMotion, settled, clock) {
            // A change in any key cancels the running loop. Becoming settled restarts the effect,
            // which then exits at once.
            if (!active || reduceMotion || settled) return@LaunchedEffect
            try {
                while (isActive) {
                    withFrameNanos { nanos ->
                        elapsed.longValue = clock.frame(nanos)
                    }
                }
            } finally {
                // This runs on cancellation too, so the clock is paused whenever the loop stops.
                clock.pause()
            }
        }

        val reconnectingInFlight = reconnectingAfterConnected && !docked
        // A drag starts from the thumb's current animated position and clears any pending target,
        // so wantsOn falls back to busy.
        val onDragStart: () -> Unit = {
            dragStart = motion.thumbCenterY(elapsed.longValue / 1000.0)
            dragOffset = 0.0
            dragCenter = dragStart
            pending = null
        }
        // Raw deltas are divided by the track scale into track units and accumulated before the
        // clamped centre is recomputed.
        val onDrag: (Double) -> Unit = { delta ->
            dragOffset = delta / trackScale + dragOffset
            dragCenter = rocketDragCenter(dragStart, dragOffset)
        }
        val onDragEnd: (Double, Boolean) -> Unit = { velocity, commit ->
            val center = dragCenter
            if (center != null) {
                // Velocity is converted the same way and clamped. For example, 2000 at track scale
                // 1.25 gives 1600, which is clamped to 1400.
                val scaledVelocity = (velocity / trackScale).coerceIn(-1400.0, 1400.0)
                val dragWantsOn = rocketDragWantsOn(center, scaledVelocity)
                // The thumb is always handed back to the engine at the release point, whether or
                // not the toggle is dispatched.
                motion.settleThumb(elapsed.longValue / 1000.0, center, scaledVelocity)
                dragCenter = null
                // The toggle is dispatched only for a committed release whose target differs from
                // the current on state. The gate receives the phase and label.
                if (commit && dragWantsOn != isOn) {
                    gate.dispatch(connection, label) {
                        // The optimistic target is set only when motion runs, so a reduced-motion
                        // scene follows the real phase directly.
                        if (active && !reduceMotion) {
                            pending = dragWantsOn
                        }
                        onToggle()
                    }
                }
            }
        }
        // Arguments are positional, so their order must match VerticalVpnToggle's parameters.
        VerticalVpnToggle(
            connection,
            label,
            reduceMotion,
            visible,
            onToggle,
            Modifier.align(Alignment.BottomCenter),
            trackHeight,
            thumbCenter.toFloat(),
            true,
            interactionSource,
            gate,
            launched,
            reconnectingInFlight,
            now,
            shake.value,
            onDragStart,
            onDrag,
            onDragEnd,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(spaceHeight)
                .testTag("home-hero-space"),
        ) {
            // With reduced motion while connected, Hero gets no pose.
            Hero(
                tone,
                HeroStatus.BOLT,
                reduceMotion,
                Modifier.fillMaxWidth().testTag("home-astronaut-scene"),
                spaceHeight,
                null,
                "Подключиться",
                false,
                connection,
                visible,
                if (reduceMotion && connected) null else pose,
                layout.trackScale.toFloat(),
                now,
                thrusting,
                true,
                smoke,
            )
        }
    }
}

// Host view haptics: confirm / reject on a phase change, a tick on toggle.
private const val HAPTIC_CONFIRM = android.view.HapticFeedbackConstants.CONFIRM
/**
 * This constant, like CONFIRM, exists only from API 30, which is why its use above is
 * version-checked.
 */
private const val HAPTIC_REJECT = android.view.HapticFeedbackConstants.REJECT
private const val HAPTIC_TICK = android.view.HapticFeedbackConstants.CLOCK_TICK

/** Persists the `Serializable` engine across configuration changes; falls back to a fresh one. */
private val rocketMotionSaver =
    Saver<RocketMotion, ByteArray>(
        save = { engine ->
            ByteArrayOutputStream().use { bytes ->
                ObjectOutputStream(bytes).use { it.writeObject(engine) }
                // The inner use block has already closed, and so flushed, the object stream before
                // the bytes are copied.
                bytes.toByteArray()
            }
        },
        restore = { saved ->
            runCatching {
                // Any failure to read or cast the saved bytes falls back to a fresh engine instead
                // of crashing the restore.
                ObjectInputStream(ByteArrayInputStream(saved)).use {
                    it.readObject() as RocketMotion
                }
            }.getOrElse { RocketMotion() }
        },
    )
