/*
 * Camera feature descriptor of type VIDEO_STABILIZATION whose mode is fixed at PREVIEW and shown
 * by name in toString.
 */
package camera.feature;

public final class VideoStabilizationFeature extends x.b_2 {
    /**
     * Shared OFF value, separate from the per-instance mode.
     */
    public static final z.e_2 DEFAULT_MODE = z.e_2.OFF;
    public final z.e_2 mode = z.e_2.PREVIEW;
    public final z.b_2 featureType = z.b_2.VIDEO_STABILIZATION;

    @Override
    public final z.b_2 a() {
        return this.featureType;
    }

    @Override
    public final String toString() {
        return "VideoStabilizationFeature(mode=" + this.mode.name() + ")";
    }
}
