/*
 * Pure functions that turn an elapsed millisecond count into animation values for the hero: a
 * pose, hover and liftoff lifts, a pulsing glow, points on a tilted orbit ellipse and fading
 * success waves. No state is kept, so callers supply the time, for example from HeroMotionClock.
 * Most curves run through ease(), a cubic Bézier evaluator. Orbit geometry is drawn in a 1716×917
 * reference frame and scaled to the given width and height.
 */
package com.bratevel.app.ui.components

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Timing and geometry helpers for the hero animation. */
internal object HeroMotion {
    const val IDLE_HOVER_DURATION_MS = 8_000L
    const val ORBIT_DURATION_MS = 28_000L
    const val SUCCESS_ALL_GONE_MS = 1_020L
    const val SUCCESS_WAVE_DURATION_MS = 840L
    const val SUCCESS_SECOND_WAVE_DELAY_MS = 160L

    fun shouldAnimate(visible: Boolean, onHomeScreen: Boolean, reduceMotion: Boolean): Boolean =
        visible && onHomeScreen && !reduceMotion

    /**
     * The two dots start 0.48 of a turn apart and each makes one turn per 28 s; the phase is not
     * wrapped, since orbitPoint reduces it modulo 1. Example: index 1 at 14000 ms gives 1.06,
     * drawn at 0.06.
     */
    fun dotPhase(index: Int, elapsedMs: Long): Double =
        (if (index == 0) 0.08 else 0.56) + (elapsedMs.coerceAtLeast(0L).toDouble() / ORBIT_DURATION_MS)

    fun pose(kind: HeroMotionKind, current: HeroPose, elapsedMs: Long): HeroPose {
        val target = poseFor(kind)
        // t reaches 1 at 340 ms and stays there, so from then on the result is the target pose.
        val t = ease(elapsedMs.coerceAtLeast(0L).toDouble() / 340.0, 0.0, 0.58)
        return HeroPose(
            y = current.y + (target.y - current.y) * t,
            scale = current.scale + (target.scale - current.scale) * t,
        )
    }

    fun poseFor(kind: HeroMotionKind): HeroPose =
        when (kind) {
            HeroMotionKind.CONNECTING -> HeroPose(-16.0, 1.035)
            else -> HeroPose.Rest
        }

    fun hover(elapsedMs: Long): HeroLift {
        // One cycle every 8 s; at 2000 ms sin is 1, giving y -6 and rotation 1.25.
        val phase = (elapsedMs.coerceAtLeast(0L).toDouble() / IDLE_HOVER_DURATION_MS) % 1.0
        val wave = sin(phase * TWO_PI)
        return HeroLift(y = wave * -6.0, rotation = wave * 1.25)
    }

    /** Like [hover], but without clamping negative time or wrapping the phase. */
    fun homeKitHover(elapsedMs: Long): HeroLift {
        // For non-negative times this matches hover; negative times give the mirrored wave.
        val phase = (elapsedMs.toDouble() / IDLE_HOVER_DURATION_MS) * TWO_PI
        val wave = sin(phase)
        return HeroLift(y = wave * -6.0, rotation = wave * 1.25)
    }

    fun liftoff(elapsedMs: Long): HeroLift {
        // Triangle wave 0→1→0 (1600 ms each way) with an ease at each end.
        val phase = (max(0L, elapsedMs).toDouble() / 1600.0) % 2.0
        val local = if (phase <= 1.0) phase else 2.0 - phase
        val t = ease(local, 0.42, 0.58)
        // Runs from y 1, rotation -5 at rest to y -13, rotation 3 at the top; at 800 ms, local 0.5
        // eases to 0.5, giving y -6 and rotation -1.
        return HeroLift(y = 1.0 - 14.0 * t, rotation = 8.0 * t + -5.0)
    }

    fun glow(elapsedMs: Long): HeroGlow {
        val phase = (max(0L, elapsedMs).toDouble() / 7_200.0) % 1.0
        // Rises over the first 3.6 s and falls over the next; at 3600 ms mid is 1, giving scales
        // 1.14 and 1.1 and opacity 1.
        val mid = if (phase < 0.5) {
            ease(phase * 2.0, 0.4, 0.2)
        } else {
            1.0 - ease((phase - 0.5) * 2.0, 0.4, 0.2)
        }
        return HeroGlow(
            scaleX = (1.0 + 0.14 * mid).toFloat(),
            scaleY = (1.0 + 0.1 * mid).toFloat(),
            opacity = (0.76 + mid * 0.24).toFloat(),
        )
    }

    fun orbitPoint(
        phase: Double,
        width: Double,
        height: Double,
        large: Boolean,
        rx: Double = if (large) 566.0 else 622.0,
        ry: Double = if (large) 274.0 else 308.0,
    ): HeroPoint {
        val cx = if (large) 801.0 else 735.0
        val cy = if (large) 389.0 else 400.0
        val tilt = (if (large) -18.0 else -15.0) * PI / 180.0
        val angle = (phase % 1.0) * TWO_PI
        // Rotates the ellipse by the tilt; example: large at phase 0 gives about (1339.3, 214.1)
        // before scaling to width and height.
        val x = cx + rx * cos(angle) * cos(tilt) - ry * sin(angle) * sin(tilt)
        val y = cy + rx * cos(angle) * sin(tilt) + ry * sin(angle) * cos(tilt)
        return HeroPoint(x / 1_716.0 * width, y / 917.0 * height)
    }

    /**
     * Uses the same centres as orbitPoint, so the two must change together.
     */
    fun orbitCenter(width: Double, height: Double, large: Boolean): HeroPoint =
        HeroPoint(
            x = (if (large) 801.0 else 735.0) / 1_716.0 * width,
            y = (if (large) 389.0 else 400.0) / 917.0 * height,
        )

    fun orbitArc(
        from: Double,
        sweep: Double,
        width: Double,
        height: Double,
        large: Boolean,
        mix: Double = 1.0,
    ): List<HeroPoint> {
        // Uses 160 segments per full turn and at least 4; sweep 0.25 gives 40 segments and 41
        // points, since the range includes count.
        val count = max(4, (sweep * 160).toInt())
        val center = orbitCenter(width, height, large)
        return (0..count).map { i ->
            val point = orbitPoint(
                phase = from + (sweep * i.toDouble() / count),
                width = width,
                height = height,
                large = large,
            )
            // mix 1 keeps the ellipse and 0 puts every point on the centre.
            HeroPoint(
                x = center.x + (point.x - center.x) * mix,
                y = center.y + (point.y - center.y) * mix,
            )
        }
    }

    fun successWaves(elapsedMs: Long, reduceMotion: Boolean): List<HeroWave> {
        if (reduceMotion || elapsedMs < 0L || elapsedMs >= SUCCESS_ALL_GONE_MS) return emptyList()
        return listOf(0L to 0.48, SUCCESS_SECOND_WAVE_DELAY_MS to 0.30).mapNotNull { (start, baseOpacity) ->
            val t = (elapsedMs - start).toDouble() / SUCCESS_WAVE_DURATION_MS
            // Each wave lasts 840 ms (0–840 and 160–1000 ms). At 500 ms they give scale 1.131 with
            // opacity 0.194, and scale 1.089 with opacity 0.179.
            if (t < 0.0 || t >= 1.0) null else HeroWave(1.0 + 0.22 * t, baseOpacity * (1.0 - t))
        }
    }

    private const val TWO_PI = 2.0 * PI

    /**
     * Cubic Bézier easing with control points (x1, 0) and (x2, 1): finds the curve parameter whose
     * x equals [progress] by bisection and returns the curve's y there.
     */
    internal fun ease(progress: Double, x1: Double, x2: Double): Double {
        val p = progress.coerceIn(0.0, 1.0)
        // Endpoints are returned exactly, with no bisection error.
        if (p == 0.0) return p
        if (p == 1.0) return p
        var low = 0.0
        var high = 1.0
        // Eighteen halvings narrow the parameter to within 2^-18; this relies on x growing with s,
        // which holds when x1 and x2 lie in [0, 1], as every caller passes.
        repeat(18) {
            val s = (low + high) / 2
            val inv = 1 - s
            val inv3 = 3 * inv
            if (s * s * s + (inv3 * s * s * x2 + inv * inv3 * s * x1) < p) {
                low = s
            } else {
                high = s
            }
        }
        val s = (low + high) / 2
        // The curve's y with control values 0 and 1.
        return s * s * s + (1 - s) * 3 * s * s
    }
}
