/*
 * Receives decoded camera frames and routes them to a SyledexView held through a SoftReference.
 * When the view is gone, the frame is closed and dropped. Otherwise the frame goes to the view as
 * a preview frame. If there are results, an NV21 copy of the frame is made first and handed to the
 * view together with them.
 */
package com.syledex;

import android.media.Image;

import com.syledex.cameramanager.BKDCameraUtils;

import java.lang.ref.SoftReference;

/*package*/
class ImageDecodedListener implements Syledex.DecodingImageResultListener {

    private final static String TAG = "ImageDecodedListener";

    private final SoftReference<SyledexView> viewRef;

    public ImageDecodedListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Image decodedImage) {
        if (decodedImage == null) {
            SyledexLog.e(TAG, "decodedImage is NULL");
            return;
        }

        final SyledexView view = viewRef.get();

        if (view == null) {
            // With no view to take the frame, it is closed here.
            decodedImage.close();
            return;
        }

        Syledex.BKImage bkImage = null;
        try {
            if (results.length > 0) {
                // The NV21 copy is only made when there are results to pair it with. If the
                // conversion throws, bkImage stays null and handleDecodeResults receives null.
                bkImage = BKDCameraUtils.convertYUV_420_888toNV21(decodedImage);
            }

            view.dispatchPreviewFrame(
                    null,
                    decodedImage.getWidth(),
                    decodedImage.getHeight(),
                    decodedImage.getFormat(),
                    decodedImage);
        } catch (IllegalStateException ex) {
            // ignored, the results are still delivered below
        }

        if (results.length > 0) {
            view.handleDecodeResults(results, bkImage);
        }
    }
}
