/*
 * Handles decoder output for a frame already held as a BKImage. It first records timing into the
 * owning view's decode history and latency totals, then forwards the frame to the preview and any
 * results to the view. setDecodeContext must be called before each decode so the start time and
 * config are current, and setOrientation supplies the orientation passed along with the frame. The
 * view is held through a soft reference, so once it is cleared the callback does nothing.
 */
package com.syledex;

import java.lang.ref.SoftReference;

class BKImageDecodeListener implements Syledex.DecodingBKImageResultListener {
    private long decodeStartTime;
    private Syledex.Config config;
    private final SoftReference<SyledexView> viewRef;
    private int orientation;

    public BKImageDecodeListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onDecoded(Syledex.Result[] array, Syledex.BKImage decodedImage) {
        SyledexView syledexView = viewRef.get();

        // Decode history tracking
        if (syledexView != null && config != null) {
            long decodeTime = System.currentTimeMillis() - decodeStartTime;

            // Record decode duration
            long decodeCompleteTime = System.currentTimeMillis();
            long now = decodeCompleteTime - decodeStartTime;
            // One lock on decodeHistory covers both the list append and the spentMsInLastSecond
            // sum, so code holding the same lock sees both changes together.
            synchronized (syledexView.decodeHistory) {
                syledexView.decodeHistory.add(new SyledexView.DecodeEntry(decodeStartTime, now));
                syledexView.spentMsInLastSecond += now;
            }

            // Tracking latency for total OCR + Barcode time
            if (config.OCRText.enabled && syledexView.isAnyCodeTypeEnabled(config)) {
                syledexView.totalOCRTime += decodeTime;
            } else if (config.OCRText.enabled) {
                syledexView.totalOCRTime += decodeTime;
            } else {
                syledexView.totalBarcodeTime += decodeTime;
            }
        }

        // Timing is skipped above when the view is gone or no context was set, but this return is
        // what stops frame and result handling.
        if (syledexView == null) return;

        syledexView.dispatchPreviewFrame(decodedImage.pixels, decodedImage.width, decodedImage.height,
                orientation, null);

        // The array must be non-null; an empty one still updates the preview but skips result
        // handling.
        if (array.length > 0) {
            syledexView.handleDecodeResults(array, decodedImage);
        }

        // This reads the power mode from the view's own config, not from the config given to
        // setDecodeContext.
        if (syledexView.config.getPowerSavingMode() > 0) {
            syledexView.isDecoding.set(false);
        }
    }

    public void setDecodeContext(long decodeStartTime, Syledex.Config config) {
        this.decodeStartTime = decodeStartTime;
        this.config = config;
    }
}
