/*
 * Draws the hero scene: a background (a home-kit space or a lunar orbit), an astronaut image moved
 * by lift and pose values, an optional connection rocket placed behind or in front of the figure,
 * and a green halo while connected. Two elapsed clocks drive the motion: one restarts with the
 * theme and drives idle hover, the other restarts with each motion kind and drives pose, liftoff
 * and glow. A remembered HeroPoseMemory keeps the last drawn pose, so a new motion kind starts
 * from where the previous one left off. When the rocket is in front, the arms are drawn a second
 * time on top so the rocket appears to pass between them.
 */
package com.bratevel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.Tone
import com.bratevel.app.ui.UiStrings
import com.bratevel.app.ui.theme.LocalRumi

/** Outline of the astronaut's arms, redrawn over a rocket that flies in front of the figure. */
private val AstronautArmMask = GenericShape { size, _ ->
    moveTo(size.width * 0.61f, size.height * 0.38f)
    // Vertices are fractions of the clipped layer's width and height, so the mask scales with
    // astronautSize and stays aligned at any size.
    lineTo(size.width * 0.69f, size.height * 0.4f)
    lineTo(size.width * 0.86f, size.height * 0.53f)
    lineTo(size.width * 0.86f, size.height * 0.68f)
    lineTo(size.width * 0.72f, size.height * 0.68f)
    lineTo(size.width * 0.685f, size.height * 0.59f)
    lineTo(size.width * 0.615f, size.height * 0.55f)
    close()
}

/** Soft radial glow behind the astronaut while connected; it pulses with the orbit phase. */
@Composable
fun ConnectedHalo(
    diameter: Dp,
    elapsed: Long,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // With reduced motion a fixed glow is used, so the halo keeps its size and does not pulse.
    val glow = if (reduceMotion) HeroGlow(1f, 1f, 0.9f) else HeroMotion.glow(elapsed)
    Canvas(
        modifier
            .size(diameter)
            .graphicsLayer {
                scaleX = glow.scaleX
                // The extra factor squashes the circle vertically, turning the halo into an
                // ellipse.
                scaleY = glow.scaleY * 0.80701756f
                alpha = glow.opacity
            }
            .blur(diameter * 0.039473683f, BlurredEdgeTreatment.Unbounded),
    ) {
        val radius = size.minDimension / 2f
        // A zero-size canvas has no radius, so nothing is drawn.
        if (radius <= 0f) return@Canvas
        val tint = Color(0xFF19C688)
        // The gradient reaches full transparency at 0.84 of the radius, so the outer ring stays
        // empty and the blur fades out without a hard edge.
        drawCircle(
            brush = Brush.radialGradient(
                0f to tint.copy(alpha = 0.64f),
                0.45f to tint.copy(alpha = 0.38f),
                0.68f to tint.copy(alpha = 0.16f),
                0.84f to Color.Transparent,
                center = Offset(size.width / 2f, size.height / 2f),
                radius = radius,
            ),
            radius = radius,
        )
    }
}

/**
 * Lays out the full hero and picks each motion from the connection state. A null connection is
 * passed to HeroMotionKind.from unchanged. Clicks and accessibility are added only when onClick is
 * given.
 */
@Composable
fun Hero(
    tone: Tone,
    status: HeroStatus,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    imageHeight: Dp = 170.dp,
    onClick: (() -> Unit)? = null,
    contentDescription: String = "Подключиться",
    enabled: Boolean = true,
    connection: Connection? = Connection.IDLE,
    sceneActive: Boolean = true,
    poseOverride: RocketPose? = null,
    rocketScale: Float = 1f,
    rocketTime: Double = 0.0,
    showFlame: Boolean = true,
    homeKitHeadline: Boolean = false,
    smokeProgress: Float? = null,
) {
    val dark = LocalRumi.current.dark
    val motionKind = HeroMotionKind.from(connection)
    val sceneMotionActive = HeroMotion.shouldAnimate(
        rememberSceneMotionActive(true),
        sceneActive,
        reduceMotion,
    )
    // The idle clock restarts with the theme, the pose clock with each motion kind.
    val cycleElapsed by rememberMotionElapsed(sceneMotionActive, dark)
    val poseElapsed by rememberMotionElapsed(sceneMotionActive, motionKind)
    // Created once and seeded with the pose for the first motion kind. It outlives motion-kind
    // changes because it has no key.
    val poseMemory = remember { HeroPoseMemory(HeroMotion.poseFor(motionKind)) }
    // Pose held when the motion kind last changed; the new motion starts from it.
    val startPose = remember(motionKind) { poseMemory.pose }
    val heroPose = if (reduceMotion) {
        HeroPose.Rest
    } else {
        HeroMotion.pose(motionKind, startPose, poseElapsed)
    }
    // Written only after a composition commits, so a discarded composition never changes the pose
    // the next motion kind starts from.
    SideEffect { poseMemory.pose = heroPose }
    // Home-kit hover wins even under reduced motion; passing 0 freezes it at its first frame.
    // Liftoff runs on the pose clock, so it restarts with each CONNECTING phase.
    val lift = if (homeKitHeadline) {
        HeroMotion.homeKitHover(if (reduceMotion) 0L else cycleElapsed)
    } else if (reduceMotion) {
        HeroLift.Rest
    } else if (motionKind == HeroMotionKind.CONNECTING) {
        HeroMotion.liftoff(poseElapsed)
    } else {
        HeroMotion.hover(cycleElapsed)
    }

    var heroModifier = modifier
        .fillMaxWidth()
        .height(imageHeight)
    // clearAndSetSemantics replaces the children's semantics with a single description, so the
    // whole hero reads as one button.
    if (onClick != null) {
        heroModifier = heroModifier
            .clearAndSetSemantics { this.contentDescription = UiStrings.text(contentDescription) }
            .tap(enabled, label = contentDescription, onClick = onClick)
    }

    BoxWithConstraints(
        modifier = heroModifier,
        contentAlignment = Alignment.Center,
    ) {
        // For example, with a 360×170 dp box the limits are 312 dp and 146.2 dp, so the astronaut
        // is 146.2 dp. The result is never negative.
        val astronautSize = minOf(maxWidth * 0.8666667f, maxHeight * 0.86f).coerceAtLeast(0.dp)
        if (homeKitHeadline) {
            HomeKitSpace(dark, cycleElapsed, reduceMotion)
        } else {
            LunarOrbit(reduceMotion, Modifier.fillMaxSize(), sceneActive, cycleElapsed)
        }
        // A rocket behind the astronaut is drawn before the figure.
        if (poseOverride != null && !poseOverride.isInFront) {
            Box(Modifier.fillMaxSize()) {
                ConnectionRocket(poseOverride, rocketScale, rocketTime, showFlame, smokeProgress)
            }
        }
        // Drawn before the astronaut so it sits behind the figure. It matches the figure's size
        // and runs on the pose clock.
        if (motionKind == HeroMotionKind.CONNECTED) {
            ConnectedHalo(astronautSize, poseElapsed, reduceMotion)
        }
        val astronaut = painterResource(R.drawable.rumi_astronaut)
        val astronautModifier = Modifier
            .size(astronautSize)
            .graphicsLayer {
                // Lift and pose offsets are in dp, and multiplying by density turns them into
                // pixels. In the home-kit layout the pose's offset and scale are ignored.
                val offset = (lift.y + if (homeKitHeadline) 0.0 else heroPose.y).toFloat()
                translationY = density * offset
                rotationZ = lift.rotation.toFloat()
                scaleX = if (homeKitHeadline) 1f else heroPose.scale.toFloat()
                scaleY = scaleX
                // Dimmed only while disconnecting, and never in the home-kit layout.
                alpha = if (!homeKitHeadline && motionKind == HeroMotionKind.DISCONNECTING) 0.6f else 1f
            }
        Image(
            painter = astronaut,
            contentDescription = null,
            modifier = astronautModifier,
            contentScale = ContentScale.Fit,
        )
        // A rocket in front of the astronaut is drawn over the figure; the arms are then
        // redrawn on top so the rocket passes between them.
        if (poseOverride != null && poseOverride.isInFront) {
            Box(Modifier.fillMaxSize()) {
                ConnectionRocket(poseOverride, rocketScale, rocketTime, showFlame, smokeProgress)
            }
            // For other motion kinds the front rocket simply covers the figure.
            if (homeKitHeadline ||
                motionKind == HeroMotionKind.CONNECTED ||
                motionKind == HeroMotionKind.CONNECTING
            ) {
                // Reusing astronautModifier applies the same size and transforms, so the clipped
                // arms line up exactly with the figure drawn below.
                Image(
                    painter = astronaut,
                    contentDescription = null,
                    modifier = astronautModifier.clip(AstronautArmMask),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
