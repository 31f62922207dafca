/*
 * Computes the on-screen pose of a rocket over time. It is either docked on a track whose height
 * follows a spring-animated thumb, flying along a Bézier path between the dock and an orbit, or
 * circling a tilted ellipse. configure is the entry point: it records the target state and builds
 * a Travel starting from the pose at the given time. pose then samples that travel, using the
 * docked pose before it starts and the landing or orbit pose after it ends. Times are seconds on
 * one caller clock, and with reduced set both the flight and the thumb spring are dropped so poses
 * jump.
 */
package com.bratevel.app.ui.components

import java.io.Serializable
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

class RocketMotion : Serializable {
    /**
     * One flight segment with six Bézier control points sampled at t = (time - started) /
     * duration; launching decides whether the docked phase comes before or after the flight.
     */
    data class Travel(
        val launching: Boolean,
        val started: Double,
        val duration: Double,
        val from: RocketPose,
        val to: RocketPose,
        val controls: List<RocketPoint>
    ) : Serializable
    /**
     * A spring that leaves from with the given velocity at time started and settles on to.
     */
    data class ThumbTravel(
        val started: Double, val from: Double, val velocity: Double, val to: Double
    ) : Serializable

    private var layout: RocketLayout? = null; private var travel: Travel? = null
    /**
     * target stays null until the first configure, so the first call never takes the early returns
     * that compare it with launching.
     */
    private var thumbTravel: ThumbTravel? = null; private var target: Boolean? = null
    private var thumbRest = RocketLayout.BOTTOM; private var reduced = false

    /**
     * Example: thumb at 140, trackScale 0.5, heroHeight 300 and gap 20 give y = 390; only vertical
     * velocity comes from the thumb.
     */
    private fun dockedPose(time: Double, layout: RocketLayout) = RocketPose(
        RocketPoint(layout.width / 2, layout.heroHeight + layout.gap + thumb(time).first * layout.trackScale),
        RocketPoint(0.0, thumb(time).second * layout.trackScale)
    )

    private fun thumb(time: Double): Pair<Double, Double> {
        val item = thumbTravel ?: return thumbRest to 0.0
        val value = spring(item.from, item.velocity, item.to, max(0.0, time - item.started))
        // Snaps a settled spring to exactly its target with zero velocity.
        if (kotlin.math.abs(value.first - item.to) < 0.0001 && kotlin.math.abs(value.second) < 0.0001) return item.to to 0.0
        // Overshoot is clamped to 47..147, and while clamped the velocity is reported as zero so
        // the dock does not inherit motion it cannot show.
        val clamped = value.first.coerceIn(47.0, 147.0)
        return clamped to if (clamped == value.first) value.second else 0.0
    }

    fun configure(launching: Boolean, time: Double, layout: RocketLayout, reduced: Boolean, raised: Boolean = launching, delay: Double = 0.0) {
        val previous = this.layout
        // Both are read before any field changes, because pose and isDocked depend on the old
        // travel and layout.
        val wasDocked = isDocked(time)
        var current = pose(time, previous ?: layout)
        val sameLayout = previous == layout
        // On a resize the current pose is scaled proportionally, e.g. width 400 to 800 doubles x
        // and x velocity.
        if (previous != null && !sameLayout && previous.width > 0 && previous.height > 0) {
            val sx = layout.width / previous.width; val sy = layout.height / previous.height
            current = current.copy(
                point = RocketPoint(current.point.x * sx, current.point.y * sy),
                velocity = RocketPoint(current.velocity.x * sx, current.velocity.y * sy)
            )
        }
        val oldTravel = travel
        // A resize during a launch keeps the flight's timing but remaps its endpoints and
        // controls, so the animation continues instead of restarting.
        if (previous != null && !sameLayout && previous.width > 0 && previous.heroHeight > 0 && target == true &&
            launching && !this.reduced && !reduced && !wasDocked && oldTravel != null) {
            travel = oldTravel.copy(
                from = mappedPose(previous, layout, oldTravel.from),
                to = mappedPose(previous, layout, oldTravel.to),
                controls = oldTravel.controls.map { mappedPoint(previous, layout, it) }
            )
            this.layout = layout
            return
        }
        val rest = if (raised) RocketLayout.TOP else RocketLayout.BOTTOM
        val restChanged = thumbRest != rest || this.reduced != reduced
        if (target == launching && !restChanged && sameLayout) return
        if (restChanged) {
            // The new spring starts from the thumb's current position and velocity, so a rest
            // change does not jump.
            val start = thumb(time)
            thumbRest = rest
            thumbTravel = if (!reduced) ThumbTravel(time, start.first, start.second, rest) else null
        }
        // Already flying to orbit with the same settings, so the running flight is kept.
        if (target == launching && launching && !wasDocked && sameLayout && this.reduced == reduced) return
        this.layout = layout; target = launching; this.reduced = reduced
        // With no travel, pose falls back to dockedPose, which still follows the thumb spring.
        if (reduced || (!launching && wasDocked)) { travel = null; return }
        val lift = launching && wasDocked
        var startTime = time; var start = current
        if (lift) {
            // A lift waits until LIFT_DURATION after the thumb spring began, plus delay. Example:
            // spring started at 10.0 and time 10.1 give a start of 10.32 and a duration of 1.13,
            // so the flight still ends 1.45 after the spring started.
            startTime = max(startTime, (thumbTravel?.started ?: (startTime - LIFT_DURATION)) + LIFT_DURATION) + delay
            start = dockedPose(startTime, layout)
        }
        val duration = if (lift) LAUNCH_DURATION - LIFT_DURATION else if (launching) LAUNCH_DURATION else LANDING_DURATION
        val target = if (launching) orbitPose(ENTRY_ANGLE, layout) else RocketPose(layout.dock(raised))
        // Rotation is unwound to within 180 of the start so the Hermite blend never spins the long
        // way.
        val final = target.copy(rotation = angleNear(target.rotation, start.rotation))
        // A quarter of the horizontal distance, clamped to -36..0, so the launch arc only bends
        // left.
        val drift = if (launching) ((final.point.x - start.point.x) * 0.25).coerceIn(-36.0, 0.0) else 0.0
        // The second and fifth points sit duration/5 along the end velocities, so the curve's
        // per-second velocity at both ends equals those velocities; the middle points lift
        // launches by 80 and dip landings.
        travel = Travel(launching, startTime, duration, start, final, listOf(
            start.point, start.point + start.velocity * (duration / 5.0),
            start.point + start.velocity * (2 * duration / 5.0) + RocketPoint(drift, if (launching) -80.0 else 30.0),
            final.point - final.velocity * (2 * duration / 5.0) - RocketPoint(0.0, if (launching) 0.0 else 85.0),
            final.point - final.velocity * (duration / 5.0), final.point
        ))
    }

    /**
     * A launch counts as docked until its possibly delayed start; a landing counts as docked once
     * it has finished.
     */
    fun isDocked(time: Double) = travel.let { it == null || (it.launching && time <= it.started) || (!it.launching && time >= it.started + it.duration) }
    fun pose(time: Double, layout: RocketLayout): RocketPose {
        val current = this.layout ?: layout; val item = travel
        if (item == null || time < item.started) return dockedPose(time, current)
        val elapsed = max(0.0, time - item.started)
        if (elapsed >= item.duration) {
            if (!item.launching) return item.to
            val angle = ENTRY_ANGLE + (elapsed - item.duration) / ORBIT_PERIOD * 2 * PI
            val pose = orbitPose(angle, current)
            return pose.copy(rotation = angleNear(pose.rotation, item.to.rotation))
        }
        val t = elapsed / item.duration
        val point = bezier(item.controls, t)
        // Derivative of the five-degree curve: scaled differences of neighbouring controls,
        // divided by duration to get per-second units.
        val velocity = bezier(item.controls.zipWithNext { a, b -> (b - a) * 5.0 }, t) * (1 / item.duration)
        val scale = hermite(item.from.scale, item.from.scaleVelocity, item.to.scale, item.to.scaleVelocity, item.duration, t)
        val rotation = hermite(item.from.rotation, item.from.rotationVelocity, item.to.rotation, item.to.rotationVelocity, item.duration, t)
        return RocketPose(point, velocity, scale.first, scale.second, rotation.first, rotation.second,
            item.from.isInFront || point.y >= current.astronautBottom + 28 || t >= 0.96)
    }

    /**
     * Restarts the spring from a released thumb towards the current rest position.
     */
    fun settleThumb(started: Double, from: Double, velocity: Double) { thumbTravel = if (reduced) null else ThumbTravel(started, from, velocity, thumbRest) }
    fun thumbCenterY(time: Double): Double = thumb(time).first
    fun takeoffSmokeProgress(time: Double): Float? {
        val item = travel ?: return null
        if (!item.launching) return null
        val remaining = item.started - time
        // Ramps from 0 to 1 over the last TAKEOFF_SMOKE_SECONDS before the launch starts, e.g.
        // 0.14 s remaining gives 0.5.
        return if (remaining > 0.0 && remaining < TAKEOFF_SMOKE_SECONDS) (1 - remaining / TAKEOFF_SMOKE_SECONDS).toFloat() else null
    }
    fun visualDock(y: Double, layout: RocketLayout) = RocketPose(RocketPoint(layout.width / 2, layout.heroHeight + layout.gap + y * layout.trackScale))

    companion object {
        const val LIFT_DURATION = 0.32; const val LAUNCH_DURATION = 1.45; const val LANDING_DURATION = 1.25
        const val TAKEOFF_SMOKE_SECONDS = 0.28
        const val ORBIT_PERIOD = 14.0; const val ENTRY_ANGLE = 2.5132741228718345
        private fun mappedPoint(from: RocketLayout, to: RocketLayout, point: RocketPoint): RocketPoint {
            // The hero band and the area below it scale separately; the lower band's old height is
            // floored at 0.001 to avoid dividing by zero.
            val y = if (point.y <= from.heroHeight && from.heroHeight > 0) point.y * to.heroHeight / from.heroHeight
            else to.heroHeight + (point.y - from.heroHeight) * (to.height - to.heroHeight) / (from.height - from.heroHeight).let { if (it < 0.001) 0.001 else it }
            return RocketPoint(point.x * to.width / from.width, y)
        }
        private fun mappedPose(from: RocketLayout, to: RocketLayout, pose: RocketPose): RocketPose {
            // Velocity uses the vertical factor of the band that holds the point.
            val vertical = if (pose.point.y <= from.heroHeight && from.heroHeight > 0) to.heroHeight / from.heroHeight
            else (to.height - to.heroHeight) / (from.height - from.heroHeight).let { if (it < 0.001) 0.001 else it }
            return pose.copy(point = mappedPoint(from, to, pose.point), velocity = RocketPoint(
                pose.velocity.x * to.width / from.width, pose.velocity.y * vertical))
        }
        // Equivalent of value in degrees that lies within 180 of reference
        private fun angleNear(value: Double, reference: Double): Double {
            // Kotlin % keeps the dividend's sign, so both bounds are folded. Example: value 350
            // and reference 10 give delta 340, then -20, returning -10.
            var delta = (value - reference) % 360
            if (delta > 180.0) delta -= 360
            return reference + if (delta < -180.0) delta + 360 else delta
        }
        private fun bezier(points: List<RocketPoint>, t: Double): RocketPoint {
            var layer = points
            // De Casteljau: each pass interpolates neighbours at t until one point remains.
            while (layer.size > 1) layer = (0 until layer.size - 1).map { index -> layer[index] + (layer[index + 1] - layer[index]) * t }
            return layer.last()
        }
        // Cubic Hermite interpolation; returns the value and its rate per unit time
        private fun hermite(a: Double, m0: Double, b: Double, m1: Double, duration: Double, t: Double): Pair<Double, Double> {
            val t2 = t * t; val t3 = t2 * t
            // Tangents are per second, so they are multiplied by duration to match t, and the
            // velocity is divided back.
            val value = (2 * t3 - 3 * t2 + 1) * a + (t3 - 2 * t2 + t) * m0 * duration +
                (-2 * t3 + 3 * t2) * b + (t3 - t2) * m1 * duration
            val velocity = ((6 * t2 - 6 * t) * a + (3 * t2 - 4 * t + 1) * m0 * duration +
                (-6 * t2 + 6 * t) * b + (3 * t2 - 2 * t) * m1 * duration) / duration
            return value to velocity
        }
        // Critically damped spring; returns position and velocity after t seconds
        private fun spring(from: Double, velocity: Double, to: Double, t: Double): Pair<Double, Double> {
            // Closed form (x0 + (v0 + w·x0)·t)·e^(-w·t) with w = sqrt(160), about 12.65 per
            // second.
            val w = sqrt(160.0); val y = from - to + (velocity + w * (from - to)) * t
            val c = velocity - w * (velocity + w * (from - to)) * t
            val e = exp(-w * t); return y * e + to to c * e
        }
        fun orbitPose(angle: Double, layout: RocketLayout): RocketPose {
            // dark picks one of two tilted ellipses defined in a 1716 by 917 design space and
            // scaled to the layout. Rotation follows the velocity heading plus 90, and its rate
            // comes from the path's curvature.
            val cx = if (layout.dark) 801.0 else 735.0; val cy = if (layout.dark) 389.0 else 400.0
            val rx = if (layout.dark) 566.0 else 622.0; val ry = if (layout.dark) 274.0 else 308.0
            val tilt = (if (layout.dark) -18.0 else -15.0) * PI / 180
            val c = cos(tilt); val s = sin(tilt); val ca = cos(angle); val sa = sin(angle)
            val sx = layout.width / 1716; val sy = layout.heroHeight / 917
            val vx = (-rx * sa * c - ry * ca * s) * sx; val vy = (-rx * sa * s + ry * ca * c) * sy
            val ax = (-rx * ca * c + ry * sa * s) * sx; val ay = (-rx * ca * s - ry * sa * c) * sy
            // Normalised to [0, 2π) even for negative angles before the in-front range test.
            val phase = ((angle % (2 * PI)) + 2 * PI) % (2 * PI)
            return RocketPose(RocketPoint((cx + rx * ca * c - ry * sa * s) * sx,
                (cy + rx * ca * s + ry * sa * c) * sy), RocketPoint(vx * 0.4487989505128276,
                vy * 0.4487989505128276), 0.66 + sa * 0.06, ca * 0.06 * 0.4487989505128276,
                90 + atan2(vy, vx) * 180 / PI, (ay * vx - ax * vy) / (vx * vx + vy * vy) * 0.4487989505128276 * 180 / PI, phase in 0.7225663103256524..2.638937829015426)
        }
    }
}

// Drag math for a value clamped to 54..140 plus a limited overshoot, and an on/off choice from
// position plus a velocity lead.
fun rocketDragCenter(start: Double, dragOffset: Double): Double {
    val total = start + dragOffset
    val clamped = total.coerceIn(RocketLayout.TOP, RocketLayout.BOTTOM)
    // Overshoot past the range is damped and limited to a few units.
    val drag = (total - clamped) * 0.55
    val resistance = 86.0
    return ((resistance * drag) / (kotlin.math.abs(drag) + resistance)).coerceIn(-7.0, 7.0) + clamped
}

fun rocketDragWantsOn(position: Double, velocity: Double): Boolean {
    // Example: position 100 at velocity -50 gives 100 - 6 = 94, which is below 97, so the
    // result is true.
    return velocity * 0.12 + position < 97.0
}
