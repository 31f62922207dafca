/*
 * Draws a full-screen launch scene of a glow, an image and a title, all driven by one LaunchFrame
 * built from elapsed motion time on each recomposition. Elapsed time comes from
 * rememberMotionElapsed, given whether motion is active and the total duration for the current
 * reduceMotion value. The first tap stores its elapsed time, which RumiLaunchMotion.frame
 * receives on every later frame. When a frame reports finished, onFinished is called once.
 */
package com.bratevel.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevel.app.R

@Composable
fun SpaceIntro(
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    sceneActive: Boolean = true,
    onFinished: (() -> Unit)? = null,
) {
    val motionActive = rememberSceneMotionActive(sceneActive)
    // Reading through the delegate means each tick recomposes and builds a new frame.
    val elapsedMillis by rememberMotionElapsed(
        motionActive,
        reduceMotion,
        RumiLaunchMotion.totalDurationMillis(reduceMotion),
    )
    // Stays null until the first tap, then holds the elapsed time of that tap.
    var tappedAt by remember { mutableStateOf<Long?>(null) }
    val frame = RumiLaunchMotion.frame(elapsedMillis, reduceMotion, tappedAt)
    // The effect calls the latest onFinished without restarting when the lambda changes.
    val finish by rememberUpdatedState(onFinished)
    // The effect restarts whenever frame.finished changes, so this flag stops a later true from
    // calling the callback a second time.
    var notified by remember { mutableStateOf(false) }

    // Report the end of the launch sequence only once.
    LaunchedEffect(frame.finished) {
        if (frame.finished && !notified) {
            notified = true
            finish?.invoke()
        }
    }

    // Alpha comes before the background, so the backdrop fades together with everything on it. The
    // semantics merge all children into one description.
    val sceneModifier = modifier
        .fillMaxSize()
        .graphicsLayer { alpha = frame.sceneOpacity.toFloat() }
        .background(SpaceColor)
        .clearAndSetSemantics { contentDescription = "RUMI VPN" }

    BoxWithConstraints(
        modifier = if (onFinished == null) {
            sceneModifier
        } else {
            // A tap marks the moment from which the sequence is skipped ahead.
            sceneModifier.tap(label = "Открыть RUMI VPN") {
                // Later taps leave the first stored time unchanged.
                if (tappedAt == null) tappedAt = elapsedMillis
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        // Both axes cap the size. For example, 400 by 800 dp gives min(328, 320) = 320 dp, so the
        // image box is 320 by 400 dp.
        val imageWidth = minOf(maxWidth * 0.82f, maxHeight * 0.4f)
        Box(
            Modifier
                .size(440.dp)
                .offset(y = maxHeight * -0.07f)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0x478840ED),
                            Color(0x148840ED),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        Image(
            painter = painterResource(R.drawable.night_orbit_launch_portrait),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(imageWidth, imageWidth * 1.25f)
                .offset(y = maxHeight * -0.07f)
                .graphicsLayer {
                    // An offscreen layer limits the DstIn mask below to the image's own pixels, so
                    // it does not erase the glow and background behind it.
                    compositingStrategy = CompositingStrategy.Offscreen
                    // translationY is in pixels, so the dp drift is multiplied by density. At
                    // opacity 0 the image sits 6 dp lower, and at 0.5 it sits 3 dp lower.
                    val drift = ((1 - frame.astronautOpacity) * 6).toFloat()
                    translationY = density * drift
                    // Scale runs from 0.985 at opacity 0 to 1.0 at opacity 1.
                    scaleX = (frame.astronautOpacity * 0.015 + 0.985).toFloat()
                    scaleY = scaleX
                    alpha = frame.astronautOpacity.toFloat()
                }
                .drawWithContent {
                    drawContent()
                    // Fade out the lower part of the image.
                    drawRect(
                        brush = Brush.verticalGradient(
                            0f to Color.Black,
                            0.68f to Color.Black,
                            1f to Color.Transparent,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                },
        )
        LocalizedText(
            "RUMI VPN",
            modifier = Modifier
                .offset(y = maxHeight * 0.25f)
                .graphicsLayer { alpha = frame.titleOpacity.toFloat() },
            style = TextStyle(
                color = Color(0xFFF5F2FC),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 4.sp,
            ),
        )
    }
}

val SpaceColor = Color(0xFF08070D)
