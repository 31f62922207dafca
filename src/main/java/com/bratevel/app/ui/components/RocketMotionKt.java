/*
 * Drag math for a value passed through d_2.q with bounds 54 and 140 plus a limited overshoot, and
 * an on/off choice from position plus a velocity lead.
 */
package com.bratevel.app.ui.components;

import app.camera.util.d_2;

public final class RocketMotionKt {
    public static final double rocketDragCenter(double start, double dragOffset) {
        double total = start + dragOffset;
        double clamped = d_2.q(total, 54.0d, 140.0d);
        // Overshoot past the range is damped and limited to a few units.
        double drag = (total - clamped) * 0.55d;
        double resistance = 86.0d;
        return d_2.q((resistance * drag) / (Math.abs(drag) + resistance), -7.0d, 7.0d) + clamped;
    }

    public static final boolean rocketDragWantsOn(double position, double velocity) {
        // Example: position 100 at velocity -50 gives 100 - 6 = 94, which is below 97, so the
        // result is true.
        return (velocity * 0.12d) + position < 97.0d;
    }
}
