/*
 * Draws a theme-dependent backdrop image with two glowing dots placed by HeroMotion, and masks the
 * layer so its top and bottom edges fade out. Motion runs only while the lifecycle is resumed.
 * Timing comes from a remembered frame clock of elapsed milliseconds unless the caller supplies
 * its own time. The keys of the helpers below decide when their remembered state resets.
 */
package com.bratevel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.bratevel.app.R
import com.bratevel.app.ui.theme.LocalRumi
import kotlinx.coroutines.isActive

@Composable
fun LunarOrbit(
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    animationElapsedMillis: Long? = null,
) {
    val dark = LocalRumi.current.dark
    // Passing true means the first argument reflects only whether the lifecycle is resumed, and
    // HeroMotion.shouldAnimate combines it with animated and reduceMotion.
    val active = HeroMotion.shouldAnimate(rememberSceneMotionActive(active = true), animated, reduceMotion)
    // A supplied animationElapsedMillis skips the internal clock. Otherwise the clock is keyed on
    // dark, so a theme switch restarts elapsed at 0, and reading .value here recomposes this
    // function on every running frame.
    val elapsed = animationElapsedMillis ?: rememberMotionElapsed(active = active, key = dark).value
    // Offscreen compositing makes the DstIn gradient below mask only this layer's image and dots,
    // not whatever was drawn behind the box.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // Content is drawn first so the mask applies to it. On a 500 px tall box, alpha
                // ramps up over 0–60 px, stays full to 380 px, then falls to zero at 500 px.
                drawContent()
                // Fades the top and bottom edges of the layer out.
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.12f to Color.Black,
                        0.76f to Color.Black,
                        1f to Color.Transparent,
                        endY = size.height,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(if (dark) R.drawable.lunar_orbit_dark else R.drawable.lunar_orbit_light),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            val dotColor = Color(if (dark) 0xFFC8A0EC else 0xFF8840ED)
            val glowColor = if (dark) Color(0x88A879FA) else Color(0x668840ED)
            val glowRadius = (if (dark) 8 else 7).dp.toPx()
            // Each of the two dots is drawn as a radial glow first and then as a solid 3.5 dp dot,
            // so the dot stays on top of its glow.
            for (index in 0 until 2) {
                // With reduceMotion set the dots stay at their starting phase.
                val point = HeroMotion.orbitPoint(
                    HeroMotion.dotPhase(index, if (reduceMotion) 0L else elapsed),
                    size.width.toDouble(),
                    size.height.toDouble(),
                    dark,
                )
                val center = Offset(point.x.toFloat(), point.y.toFloat())
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(glowColor, Color.Transparent),
                        center = center,
                        radius = glowRadius,
                    ),
                    radius = glowRadius,
                    center = center,
                )
                drawCircle(
                    color = dotColor,
                    radius = 3.5.dp.toPx(),
                    center = center,
                )
            }
        }
    }
}

@Composable
fun rememberSceneMotionActive(active: Boolean): Boolean {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val sceneActive = remember(lifecycle) {
        // Seeded from the current state so the first composition is already correct before any
        // lifecycle event arrives.
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    DisposableEffect(lifecycle) {
        // Every event re-reads currentState instead of interpreting the event itself, so the flag
        // is true only at RESUMED.
        val observer = LifecycleEventObserver { _, _ ->
            sceneActive.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    return active && sceneActive.value
}

@Composable
fun rememberMotionElapsed(
    active: Boolean,
    key: Any = Unit,
    stopAtMillis: Long = Long.MAX_VALUE,
): State<Long> {
    val clock = remember(key) { HeroMotionClock() }
    val elapsed = remember(key) { mutableLongStateOf(0L) }

    LaunchedEffect(active, clock, stopAtMillis) {
        // While inactive the effect does nothing, leaving elapsed frozen at its last value.
        if (!active) return@LaunchedEffect
        try {
            while (isActive && elapsed.longValue < stopAtMillis) {
                withFrameNanos { frameTimeNanos ->
                    val nextElapsed = clock.frame(frameTimeNanos)
                    // Clamps the last frame: with stopAtMillis 1000, a frame reporting 1016 stores
                    // 1000, which then ends the loop.
                    elapsed.longValue = if (nextElapsed > stopAtMillis) {
                        stopAtMillis
                    } else {
                        nextElapsed
                    }
                }
            }
        } finally {
            // Runs on completion or on cancellation by a change of active, clock or stopAtMillis,
            // so the clock is always paused before a restart.
            clock.pause()
        }
    }

    return elapsed
}
