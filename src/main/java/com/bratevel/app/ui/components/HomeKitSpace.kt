/*
 * Draws an animated space backdrop from a caller-supplied clock: a canvas with a radial glow and
 * twinkling stars, a planet and moonlet image that drift together, and a second canvas with two
 * orbit outlines and three dots travelling along an orbit. All motion derives from t, so passing
 * reduceMotion freezes every element at its t = 0 pose. Orbit geometry comes from
 * HeroMotion.orbitPoint. The outline paths are cached per pixel size, while the dot positions are
 * recomputed every frame.
 */
package com.bratevel.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bratevel.app.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun HomeKitSpace(
    dark: Boolean,
    timeMillis: Long,
    reduceMotion: Boolean,
) {
    // Converts milliseconds to seconds. For example, 12000 ms gives t = 12.0.
    val t = if (reduceMotion) 0.0 else timeMillis / 1000.0
    // Slow vertical drift of the planet and moonlet over a 48 second cycle.
    val planetY = (4.0 - cos(2 * t * PI / 48) * 4.0).toFloat()

    BoxWithConstraints(modifier = Modifier.fillMaxSize().clipToBounds()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val glowColor = Color(if (dark) 0xFF121D30 else 0xFFE6EFFF)
            val glowRadius = size.width * 0.55f
            // Skips the gradient on a zero-width layout so that no zero-radius gradient is built.
            if (glowRadius > 0f) {
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(glowColor, Color.Transparent),
                        center = center,
                        radius = glowRadius,
                    ),
                )
            }

            val starColor = Color(if (dark) 0xFFE6D6FC else 0xFF8958EF)
            homeKitStars.forEach { star ->
                val pulse = if (reduceMotion) {
                    0.6
                } else {
                    // pulse stays within 0..1. Each star has its own period of 3–6 s and its own
                    // phase, so stars do not twinkle in step.
                    sin(2 * t * PI / star.period + star.phase) * 0.5 + 0.5
                }
                // Alpha ranges over 0.25..0.9. The fixed reduceMotion pulse of 0.6 gives 0.64.
                val color = starColor.copy(alpha = (0.65 * pulse + 0.25).toFloat())
                val x = size.width * star.x
                // Maps star.y from 0..1 onto -70 dp .. height + 30 dp, so some stars sit partly
                // off-canvas. For example, star.y = 0 lands at -70 dp.
                val y = (100.dp.toPx() + size.height) * star.y - 70.dp.toPx()
                val starCenter = Offset(x, y)
                // Radius is 40–55 % of the star's dp size, and it breathes with pulse.
                val radius = (pulse.toFloat() * 0.15f + 0.4f) * star.size.dp.toPx()
                // Sparkles are drawn as a 1 dp cross whose arms are 2 × radius long.
                if (star.sparkle) {
                    drawLine(
                        color = color,
                        start = starCenter - Offset(radius, 0f),
                        end = starCenter + Offset(radius, 0f),
                        strokeWidth = 1.dp.toPx(),
                    )
                    drawLine(
                        color = color,
                        start = starCenter - Offset(0f, radius),
                        end = starCenter + Offset(0f, radius),
                        strokeWidth = 1.dp.toPx(),
                    )
                } else {
                    drawCircle(color = color, radius = radius, center = starCenter)
                }
            }
        }

        Image(
            painter = painterResource(
                if (dark) R.drawable.rumi_home_planet_dark else R.drawable.rumi_home_planet_light
            ),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(0.dp, maxHeight * 0.18f + planetY.dp)
                .width(maxWidth * 0.46f)
                .aspectRatio(if (dark) 0.61263734f else 0.7079365f)
                .alpha(if (dark) 0.8f else 0.62f),
        )

        Image(
            painter = painterResource(R.drawable.rumi_home_moonlet),
            contentDescription = null,
            modifier = Modifier
                .offset(maxWidth * 0.05f, maxHeight * 0.09f - (0.6f * planetY).dp)
                .size(36.dp)
                .alpha(0.7f),
            colorFilter = if (dark) ColorFilter.tint(Color(0xFF9D77CE), BlendMode.Modulate) else null,
        )

        val density = LocalDensity.current.density
        // Computes the same pixel size as the Canvas below, because both fill the box. This keeps
        // the cached paths aligned with the dots.
        val widthPx = maxWidth.value.toDouble() * density.toDouble()
        val heightPx = maxHeight.value.toDouble() * density.toDouble()
        // Rebuilds the paths only when the pixel size changes.
        val orbitPaths = remember(widthPx, heightPx) {
            listOf(622.0 to 308.0, 528.0 to 250.0).map { (baseWidth, baseHeight) ->
                Path().apply {
                    for (step in 0..160) {
                        // Samples 161 points; step 160 yields progress 1.0, and close() then seals
                        // the loop.
                        val point = HeroMotion.orbitPoint(step / 160.0, widthPx, heightPx, false, baseWidth, baseHeight)
                        if (step == 0) {
                            moveTo(point.x.toFloat(), point.y.toFloat())
                        } else {
                            lineTo(point.x.toFloat(), point.y.toFloat())
                        }
                    }
                    close()
                }
            }
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            val orbitColor = Color(if (dark) 0xFFA880DC else 0xFFC4A5EF)
            orbitPaths.forEachIndexed { index, path ->
                drawPath(
                    path = path,
                    color = orbitColor.copy(alpha = if (index == 0) 0.32f else 0.16f),
                    style = Stroke(width = 1.dp.toPx()),
                )
            }

            // The three dots are spaced along the orbit by fixed progress offsets. They advance
            // together by 1/28 per second, so at t = 14 the first dot is at 0.58.
            listOf(0.08, 0.42, 0.71).forEachIndexed { index, progress ->
                val point = HeroMotion.orbitPoint(
                    t / 28 + progress,
                    size.width.toDouble(),
                    size.height.toDouble(),
                    false,
                )
                val dotCenter = Offset(point.x.toFloat(), point.y.toFloat())
                val dotColor = when {
                    // The middle dot keeps the same colour in both themes.
                    index == 1 -> Color(0xFF7658F6)
                    dark -> Color(0xFFC8A0EC)
                    else -> Color(0xFF8840ED)
                }
                val glowRadius = 7.dp.toPx()
                if (glowRadius > 0f) {
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(dotColor.copy(alpha = 0.35f), Color.Transparent),
                            center = dotCenter,
                            radius = glowRadius,
                        ),
                        radius = glowRadius,
                        center = dotCenter,
                    )
                }
                // A solid 4 dp core is drawn over the 7 dp glow.
                drawCircle(color = dotColor.copy(alpha = 0.8f), radius = 4.dp.toPx(), center = dotCenter)
            }
        }
    }
}

// Park-Miller generator with a fixed seed, so the star field is the same on every launch.
private val homeKitStars = run {
    // The generator is run once per process. Every star draws from it in a fixed order (size, x,
    // y, period, phase), so reordering these calls reshuffles the whole field.
    var seed = 7L
    fun next(): Double {
        // The seed stays between 1 and 2147483646, and seed × 16807 fits in a Long. next()
        // therefore returns values strictly between 0 and 1.
        seed = (seed * 16807L) % 2147483647L
        return seed.toDouble() / 2147483647.0
    }

    List(38) { index ->
        val sparkle = index % 6 == 0
        val size = if (sparkle) next() * 6 + 7 else 1.5 + next() * 2
        HomeKitStar(
            x = next().toFloat(),
            y = next().toFloat(),
            size = size.toFloat(),
            period = next() * 3.0 + 3.0,
            phase = next() * 2 * PI,
            sparkle = sparkle,
        )
    }
}
