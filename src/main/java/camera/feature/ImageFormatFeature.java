/*
 * Camera feature descriptor of type IMAGE_FORMAT whose toString renders its fixed output format
 * code as a name.
 */
package camera.feature;

public final class ImageFormatFeature extends x.b_2 {
    public final int outputFormat = 1;
    public final z.b_2 featureType = z.b_2.IMAGE_FORMAT;

    /**
     * Maps 0 to JPEG, 1 to JPEG_R and any other code to UNDEFINED(n); for example 5 gives
     * UNDEFINED(5), and the fixed code 1 gives JPEG_R.
     */
    private final String getOutputFormat(int i) {
        if (i == 0) {
            return "JPEG";
        }
        if (i != 1) {
            return "UNDEFINED(" + i + ")";
        }
        return "JPEG_R";
    }

    @Override
    public final z.b_2 a() {
        return this.featureType;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ImageFormatFeature(imageCaptureOutputFormat=");
        return a1.m_2.m(sb, getOutputFormat(this.outputFormat), ')');
    }
}
