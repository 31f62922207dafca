/*
 * Maps image rectangles under right-angle rotations and mirroring. buildTransformMatrix composes
 * the mapping, and getRotationDegrees and isMirrored read it back from a Matrix. rotateSize,
 * isSwappingRotation and normalizeDegrees handle the width and height swap of 90 and 270 degree
 * turns, and isAspectRatioMatch compares sizes with one pixel of slack.
 */
package app.camera.util;

import a4.i0_2;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import y5.u_2;

/**
 * Utility methods for calculating [Rect] related transformation.
 */
public abstract class ImageTransforms {
    public static final RectF NORMALIZED_RECT = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);

    /**
     * Returns the rotation encoded in the matrix, in degrees within [0, 360).
     */
    public static int getRotationDegrees(Matrix transform) {
        final float[] values = new float[9];
        transform.getValues(values);
        // atan2 of skew-Y over scale-X gives the angle of the mapped x axis, scaled from radians
        // to degrees and rounded. A 90 degree rotation has scale-X 0 and skew-Y 1, which gives 90.
        final int rotationDegrees =
                (int) Math.round(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X])
                        * 57.29577951308232);
        return ImageTransforms.normalizeDegrees(rotationDegrees);
    }

    /**
     * Return a boolean to indicate whether the rotation swaps width and height.
     * <p>e.g. The source will be flipped from (W x H) to (H x W). Ex, 640x480 => 480x640
     */
    public static boolean isSwappingRotation(int rotation) {
        // Only normalized values are accepted; -90 or 450 reach the invalid branch, so callers
        // such as rotateSize normalize first.
        switch (rotation) {
            case 0:
            case 180:
                return false;
            case 90:
            case 270:
                return true;
            default:
                i0_2.u(p.f_2.d(rotation, "Invalid rotation degrees: "));
                return false;
        }
    }

    /**
     * Builds a matrix that maps the source rectangle onto the target area with the given rotation
     * and optional horizontal mirroring.
     */
    public static Matrix buildTransformMatrix(RectF source, RectF targetArea, int rotation,
                                              boolean mirror) {
        // Map the coordinates from source to normalized [-1, -1, 1, 1] first.
        Matrix cropStretch = new Matrix();
        // Each post call applies after the previous mapping: source to normalized, rotate, mirror,
        // then into targetArea. The rotation turns the image in place because NORMALIZED_RECT is
        // centered on the origin.
        cropStretch.setRectToRect(source, NORMALIZED_RECT, Matrix.ScaleToFit.FILL);

        // Rotate the normalized coordinates around the origin.
        cropStretch.postRotate(rotation);

        // Apply mirror if needed.
        if (mirror) {
            // Negates x after the rotation, a left-right flip of the already rotated image.
            cropStretch.postScale(-1, 1);
        }

        // Map the normalized coordinates into the target rectangle.
        Matrix normalizedToTarget = new Matrix();
        normalizedToTarget.setRectToRect(NORMALIZED_RECT, targetArea, Matrix.ScaleToFit.FILL);
        cropStretch.postConcat(normalizedToTarget);

        return cropStretch;
    }

    /**
     * Converts a [Rect] to a [Size].
     */
    public static Size toSize(Rect cropRect) {
        return new Size(cropRect.width(), cropRect.height());
    }

    /**
     * Converts a [Size] to [RectF] by placing the origin at (0, 0).
     */
    public static RectF sizeToRect(Size size) {
        return new RectF(0, 0, size.getWidth(), size.getHeight());
    }

    /**
     * Rotate a [Size] by a multiple of 90 degrees.
     */
    public static Size rotateSize(Size size, int rotationDegrees) {
        // The multiple-of-90 check runs before normalizing, so -90 passes, becomes 270 and swaps:
        // 640x480 turns into 480x640.
        final boolean degreesValid = rotationDegrees % 90 == 0;
        u_2.i("Invalid rotation degrees: " + rotationDegrees, degreesValid);
        int degrees = normalizeDegrees(rotationDegrees);
        if (isSwappingRotation(degrees)) {
            return new Size(size.getHeight(), size.getWidth());
        }
        return size;
    }

    /**
     * Checks if a target aspect ratio will match the source aspect ratio.
     */
    public static boolean isAspectRatioMatch(Size source, boolean isRotationRequired,
                                             Size target) {
        float sourceAspectRatio;
        float sourceAspectRatioReversed;
        if (isRotationRequired) {
            // With rotation required, the source range collapses to its exact ratio w/h for both
            // bounds.
            sourceAspectRatio = (float) source.getWidth() / source.getHeight();
            sourceAspectRatioReversed = sourceAspectRatio;
        } else {
            // Without rotation, the source ratio becomes a range from (w-1)/(h+1) to (w+1)/(h-1),
            // and the sizes match when it overlaps the target's range. For 640x480 against
            // 640x481, the source spans 1.328 to 1.338 and the target 1.326 to 1.335, so they
            // match.
            sourceAspectRatio = (source.getWidth() + 1.0f) / (source.getHeight() - 1.0f);
            sourceAspectRatioReversed = (source.getWidth() - 1.0f) / (source.getHeight() + 1.0f);
        }
        float targetAspectRatio = (target.getWidth() + 1.0f) / (target.getHeight() - 1.0f);

        // Allow an error of 1 in each dimension, e.g. 640:480 matching 640:481.
        return (sourceAspectRatio >= (target.getWidth() - 1.0f) / (target.getHeight() + 1.0f))
                && (targetAspectRatio >= sourceAspectRatioReversed);
    }

    /**
     * Returns whether the matrix flips the orientation of the mapped unit vectors.
     */
    public static boolean isMirrored(Matrix transform) {
        // Holds two vectors, (0,1) then (1,0); mapVectors ignores translation, so only the linear
        // part of transform is tested.
        float[] mapped = {0, 1, 1, 0};
        transform.mapVectors(mapped);
        float x1 = mapped[0];
        float y1 = mapped[1];
        float x2 = mapped[2];
        float y2 = mapped[3];
        // Product of the magnitudes of the two mapped vectors.
        double magnitudes = Math.sqrt(y1 * y1 + x1 * x1) * Math.sqrt(y2 * y2 + x2 * x2);

        // Normalized cross and dot products of the two mapped vectors.
        double normalizedCross = (x1 * y2 - y1 * x2) / magnitudes;
        // For the identity, (0,1) and (1,0) give cross -1 and angle -90, so false. A horizontal
        // flip maps (1,0) to (-1,0), giving cross 1, angle 90 and true.
        double normalizedDot = (y1 * y2 + x1 * x2) / magnitudes;

        // Use atan2 on the normalized cross and dot products to compute the signed angle
        return (float) Math.toDegrees(Math.atan2(normalizedCross, normalizedDot)) > 0;
    }

    public static int normalizeDegrees(int degrees) {
        // Adding 360 corrects Java's sign-keeping %: -90 gives -90, then 270; 450 gives 90.
        return (degrees % 360 + 360) % 360;
    }
}
