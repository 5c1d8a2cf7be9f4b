package com.syledex;

import com.syledex.Syledex.BKImage;
import com.syledex.Syledex.Result;

import java.lang.ref.WeakReference;

/**
 * Decoding listener for frames passed as byte arrays.
 * Forwards the preview frame to the view, then hands any results to it.
 **/
class DecodedImageResultListener implements Syledex.DecodingBKImageResultListener {
    private final WeakReference<SyledexView> viewRef;
    private final int orientation;

    /**
     * The orientation is passed on to the view with each frame.
     */
    public DecodedImageResultListener(WeakReference<SyledexView> viewRef, int orientation) {
        this.viewRef = viewRef;
        this.orientation = orientation;
    }

    @Override
    public void onDecoded(Result[] results, BKImage image) {
        // The view is gone.
        SyledexView view = viewRef.get();
        if (view == null) {
            return;
        }

        // The frame is forwarded before any results, so preview listeners always see it first.
        view.dispatchPreviewFrame(image.pixels, image.width, image.height, orientation, null);

        if (results.length > 0) {
            view.handleDecodeResults(results, image);
        }
    }
}
