/*
 * Camera feature descriptor that reports the FPS_RANGE type and prints its min and max fps, both
 * fixed at 60.
 */
package camera.feature;

import android.util.Range;

public final class FpsRangeFeature extends x.b_2 {
    public final int minFps = 60;
    public final int maxFps = 60;
    public final z.b_2 featureType = z.b_2.FPS_RANGE;
    /**
     * Static 30 to 30 range, kept apart from the instance fields.
     */
    public static final Range FPS_RANGE = new Range(30, 30);

    @Override
    public final z.b_2 a() {
        return this.featureType;
    }

    @Override
    public final String toString() {
        return x0.b0_2.f(new StringBuilder("FpsRangeFeature(minFps=").append(this.minFps).append(", maxFps="), this.maxFps, ')');
    }
}
