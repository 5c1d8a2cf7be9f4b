package com.syledex.interfaces;

import android.graphics.Bitmap;

import com.syledex.Syledex;

/**
 * Callback interface for receiving the scanning results from the Syledex SDK.
 *
 * <p>The provided information includes:</p>
 * <ul>
 *     <li>Scanned barcode results.</li>
 *     <li>Barcode images.</li>
 *     <li>An image of the processed frame as a Bitmap.</li>
 * </ul>
 */
public interface SyledexResultCallback {

    /**
     * Called when barcode scanning has finished.
     *
     * @param result Array of {@link Syledex.Result} objects representing each scanned barcode.
     * @param image Array of images (Bitmaps) for the detected barcodes.
     * @param frame Image (Bitmap) of the processed frame.
     */
    void scanningFinished(Syledex.Result[] result, Bitmap[] image, Bitmap frame);

    /**
     * Called when scanning finishes, with the Syledex.Result array and a bitmap.
     */
    default void scanningFinished(Syledex.Result[] results, Bitmap bitmap) {
        scanningFinished(results, null, bitmap);
    }
}
