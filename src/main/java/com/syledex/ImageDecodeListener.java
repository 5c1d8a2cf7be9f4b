package com.syledex;

import android.media.Image;

import com.syledex.cameramanager.BKDCameraUtils;

import java.lang.ref.SoftReference;

/**
 * Runs the Image-based decode callback: metrics first, then closing or converting the frame, then
 * forwarding the results.
 */
class ImageDecodeListener implements Syledex.DecodingImageResultListener {
    private static final String TAG = "ImageDecodeListener";

    private final SoftReference<SyledexView> viewRef;
    /**
     * Volatile because pause and resume may run on a different thread from the decode callback.
     */
    private volatile boolean acceptingResults = true;
    private long decodeStartTime;
    private Syledex.Config config;
    private int orientation;

    public ImageDecodeListener(SoftReference<SyledexView> syledexViewRef) {
        this.viewRef = syledexViewRef;
    }

    @Override
    public void onDecoded(Syledex.Result[] results, Image image) {
        // Metrics and decode history tracking
        if (viewRef != null) {
            SyledexView bv = viewRef.get();

            if (bv != null && config != null) {
                // Calculate decode time
                long decodeTime = System.currentTimeMillis() - decodeStartTime;

                // Record decode duration
                long decodeCompleteTime = System.currentTimeMillis();
                long now = decodeCompleteTime - decodeStartTime;
                synchronized (bv.decodeHistory) {
                    bv.decodeHistory.add(new SyledexView.DecodeEntry(decodeStartTime, now));
                    bv.spentMsInLastSecond += now;
                }

                // Tracking latency for total OCR + Barcode time
                if (config.OCRText.enabled && bv.isAnyCodeTypeEnabled(config)) {
                    bv.totalOCRTime += decodeTime;
                } else if (config.OCRText.enabled) {
                    bv.totalOCRTime += decodeTime;
                } else {
                    bv.totalBarcodeTime += decodeTime;
                }
            }
        }

        // Early return if we're shutting down to avoid processing delayed callbacks
        if (!acceptingResults) {
            // Clean up the decoded image to prevent resource leaks
            if (image != null) {
                image.close();
            }
            return;
        }

        // With no image, the results are dropped as well.
        if (image == null) {
            SyledexLog.e(TAG, "decodedImage is NULL");
            return;
        }

        SyledexView syledexView = viewRef.get();
        if (syledexView == null) {
            // Clean up the decoded image to prevent resource leaks
            image.close();
            return;
        }

        Syledex.BKImage bkImage = null;
        try {
            // Convert to BKImage only when a consumer of the image is enabled
            if (results.length > 0) {
                boolean anyProcessorNeedsImage = syledexView.config != null &&
                        (syledexView.config.isLocationInPreviewEnabled() ||
                                syledexView.config.isImageResultEnabled() ||
                                syledexView.config.getThumbnailOnResulEnabled() ||
                                (syledexView.config.arConfig != null &&
                                        (syledexView.config.arConfig.imageResultEnabled ||
                                                syledexView.config.arConfig.barcodeThumbnailOnResult)));

                if (anyProcessorNeedsImage) {
                    long imageConversionStartTime = System.nanoTime();
                    bkImage = BKDCameraUtils.convertYUV_420_888toNV21(image);
                    long imageConversionEndTime = System.nanoTime();
                    long imageConversionDuration = (imageConversionEndTime - imageConversionStartTime) / 1_000_000;
                }
            }

            // Forward the raw frame for the preview callback
            syledexView.dispatchPreviewFrame(null, image.getWidth(), image.getHeight(),
                    orientation, image);

        } catch (IllegalStateException e) {
            // Continue processing without the BKImage to avoid breaking the decoding pipeline
        }

        // Forward results to the view
        if (results.length > 0) {
            syledexView.handleDecodeResults(results, bkImage);
        }

        // Same rule as the other listener: isDecoding is cleared only when power saving is on.
        if (syledexView.config.getPowerSavingMode() > 0) {
            syledexView.isDecoding.set(false);
        }
    }

    public void pause() {
        acceptingResults = false;
    }

    public void resume() {
        acceptingResults = true;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setDecodeContext(long decodeStartTime, Syledex.Config config) {
        this.decodeStartTime = decodeStartTime;
        this.config = config;
    }
}
