/*
 * Intersects the output sizes the camera lists for a surface class with those it lists for an
 * image format, then picks one of them against a bound. chooseOptimalSize reads the stream
 * configuration map and builds the common list in surfaceSizes order. chooseWithinBound then makes
 * a single pass that keeps three candidates at once and returns the first present of: same-ratio
 * fit, any fit, smallest overall. Both methods throw SyledexException instead of returning null.
 */
package com.syledex.cameramanager;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Display;

import com.syledex.exceptions.SyledexException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the camera output size: one that both the preview surface and the frame format support,
 * inside a bound. Camera sizes are listed landscape (in sensor orientation), so the bound is
 * compared as long side by short side whichever way round it was given.
 */
public class SurfaceSizeChooser {

    /**
     * The largest size wanted, e.g. the chosen SyledexResolution or the screen size.
     */
    public static class SizeBound {
        /**
         * Either orientation is accepted, because chooseWithinBound only uses the larger and the
         * smaller of the two values.
         */
        final int width;
        final int height;

        public SizeBound(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Returns a size listed both for klass (the preview surface) and for imageFormat (the frame
     * reader), chosen within the bound by chooseWithinBound. Never null: without any common size
     * SyledexException is thrown. The display is not needed: camera sizes do not turn with it.
     */
    public static Size chooseOptimalSize(Display display, CameraCharacteristics characteristics, Class<?> klass, int imageFormat, SizeBound bound) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new SyledexException("Stream configuration map is not available");
        }
        // getOutputSizes returns null for an unsupported class or format. The null check below
        // then leaves common empty, which chooseWithinBound turns into an exception.
        Size[] surfaceSizes = map.getOutputSizes(klass);
        Size[] formatSizes = map.getOutputSizes(imageFormat);
        List<Size> common = new ArrayList<>();
        if (surfaceSizes != null && formatSizes != null) {
            List<Size> formatList = Arrays.asList(formatSizes);
            for (Size size : surfaceSizes) {
                // contains relies on Size.equals, so only exact width and height matches are kept,
                // and their order follows surfaceSizes.
                if (formatList.contains(size)) {
                    common.add(size);
                }
            }
        }
        return chooseWithinBound(common, bound);
    }

    /**
     * Largest size of the bound's aspect ratio inside the bound; else the largest inside it; else
     * the smallest listed. Throws SyledexException for an empty list.
     */
    static Size chooseWithinBound(List<Size> choices, SizeBound bound) {
        if (choices.isEmpty()) {
            throw new SyledexException("No preview size is supported");
        }
        // Example: a portrait bound of 1080x1920 becomes long 1920 and short 1080, which compares
        // like a landscape 1920x1080.
        int boundLong = Math.max(bound.width, bound.height);
        int boundShort = Math.min(bound.width, bound.height);
        Size sameAspect = null;
        Size fitting = null;
        Size smallest = null;
        for (Size size : choices) {
            int sizeLong = Math.max(size.getWidth(), size.getHeight());
            int sizeShort = Math.min(size.getWidth(), size.getHeight());
            // The smallest size is tracked over all choices, including those outside the bound, so
            // a non-empty list always yields a result.
            if (smallest == null || area(size) < area(smallest)) {
                smallest = size;
            }
            // A size fits only if both of its sides fit. With a 1920x1080 bound, 1920x1200 fails
            // on the short side.
            if (sizeLong <= boundLong && sizeShort <= boundShort) {
                if (fitting == null || area(size) > area(fitting)) {
                    fitting = size;
                }
                // Same ratio as the bound, within 1 %.
                if (Math.abs((float) sizeLong / sizeShort - (float) boundLong / boundShort) < 0.01f * boundLong / boundShort
                        && (sameAspect == null || area(size) > area(sameAspect))) {
                    // Example with a 1920x1080 bound: the ratio is 1.778 and the tolerance is
                    // 0.0178. 1280x720 (1.778) qualifies, while 1280x960 (1.333) only fits. The
                    // strict greater-than keeps the first of two equal areas.
                    sameAspect = size;
                }
            }
        }
        // Example with choices 1280x720, 1280x960 and 4000x3000 and a 1920x1080 bound: the result
        // is 1280x720, even though 1280x960 has the larger area. If nothing fit, the smallest size
        // would be returned.
        return sameAspect != null ? sameAspect : fitting != null ? fitting : smallest;
    }

    /**
     * Widening to long before multiplying keeps large sensor sizes from overflowing int.
     */
    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }
}
