package com.syledex;

import android.media.Image;
import android.util.Log;

import com.syledex.Syledex.BKImage;
import com.syledex.Syledex.Result;
import com.syledex.cameramanager.BKDCameraUtils;

import java.lang.ref.WeakReference;

/**
 * Decoding listener for frames passed as {@link Image}. Converts the frame to BKImage when there are
 * results, forwards the frame to the view, then hands any results to it.
 */
class DecodedFrameResultListener implements Syledex.DecodingImageResultListener {
    private static final String TAG = "DecodedFrameResultListener";

    private final WeakReference<SyledexView> viewRef;

    public DecodedFrameResultListener(WeakReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    @Override
    public void onDecoded(Result[] decodingResults, Image decodedImage) {
        // With no image there is nothing to forward or close.
        if (decodedImage == null) {
            if (SyledexConfig.LogsEnabled) {
                Log.e(TAG, "decodedImage is NULL");
            }
            return;
        }

        // The view is gone; release the frame.
        SyledexView view = viewRef.get();
        if (view == null) {
            decodedImage.close();
            return;
        }

        // Stays null when there are no results or the image was already closed. Results are then
        // delivered without an image.
        BKImage bkImage = null;

        try {
            // Convert only for decoded results
            if (decodingResults.length > 0) {
                // Converted before dispatch, because dispatchPreviewFrame may close the image at
                // once.
                bkImage = BKDCameraUtils.convertYUV_420_888toNV21(decodedImage);
            }

            // Ownership of decodedImage passes here. dispatchPreviewFrame closes it or hands it to
            // the preview listener.
            view.dispatchPreviewFrame(null, decodedImage.getWidth(), decodedImage.getHeight(), decodedImage.getFormat(), decodedImage);
        } catch (IllegalStateException ignored) {
            // Image was already closed.
        }

        // Results are delivered even when the frame could not be converted or forwarded.
        if (decodingResults.length > 0) {
            view.handleDecodeResults(decodingResults, bkImage);
        }
    }
}
