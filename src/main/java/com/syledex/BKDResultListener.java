/*
 * Receives decoded frames from the Syledex decoder and hands them to a SyledexView held through a
 * soft reference. setFrameData should be called before decoding so the timing step has a frame
 * timestamp and config; without a config the timing step is skipped. onDecoded records elapsed
 * time into the view's decode history and its OCR or barcode totals, forwards the image as a
 * preview frame, passes any results on, and in power-saving mode clears the view's decoding flag.
 */
package com.syledex;

import android.media.Image;

import java.lang.ref.SoftReference;

public class BKDResultListener implements Syledex.DecodingImageResultListener {

    private static final String TAG = BKDResultListener.class.getSimpleName();

    /**
     * A soft reference, so the listener does not keep the view alive; each use checks for null
     * after get.
     */
    private final SoftReference<SyledexView> viewRef;

    public BKDResultListener(SoftReference<SyledexView> viewRef) {
        this.viewRef = viewRef;
    }

    private Syledex.Config config;
    private long frameTimeMs;
    private int orientation;

    @Override
    public void onDecoded(Syledex.Result[] results, android.media.Image decodedImage) {
        SoftReference<SyledexView> currentViewRef = viewRef;
        if (currentViewRef != null) {
            SyledexView bkdView = currentViewRef.get();
            if (bkdView != null && config != null) {
                // Elapsed time runs from the frameTimeMs given to setFrameData until now; for
                // example, set at 1000 and decoded at 1040 gives 40 ms.
                long decodeTime = System.currentTimeMillis() - frameTimeMs;
                long totalDecodeTime = System.currentTimeMillis() - frameTimeMs;

                // The view's decodeHistory serves as the lock, so the history entry and the
                // per-second sum change together.
                synchronized(bkdView.decodeHistory) {
                    bkdView.decodeHistory.add(new SyledexView.DecodeEntry(frameTimeMs, totalDecodeTime));
                    bkdView.spentMsInLastSecond += totalDecodeTime;
                }

                // Time counts as OCR time whenever OCR is enabled, and as barcode time otherwise.
                if(config.OCRText.enabled && bkdView.isAnyCodeTypeEnabled(config))
                    bkdView.totalOCRTime += decodeTime;
                else if(config.OCRText.enabled)
                    bkdView.totalOCRTime += decodeTime;
                else
                    bkdView.totalBarcodeTime += decodeTime;
            }
        }

        if (decodedImage == null) {
            SyledexLog.e(TAG, "decodedImage is NULL");
            return;
        }

        final SyledexView view = viewRef.get();

        if (view == null) {
            // With the view gone, the image is closed here so its buffer is released.
            decodedImage.close();
            return;
        }

        Syledex.BKImage bkImage = null;

        try {
            // The BKImage holds an empty byte array plus the frame size, and is built only when
            // there are results to report.
            if(results.length > 0)
                bkImage = new Syledex.BKImage(new byte[0], decodedImage.getWidth(), decodedImage.getHeight());

            view.dispatchPreviewFrame(null, decodedImage.getWidth(), decodedImage.getHeight(), orientation, decodedImage);
        } catch (IllegalStateException e) {
        }

        if(results.length > 0) {
            view.handleDecodeResults(results, bkImage);
        }

        // In power-saving mode, isDecoding is reset once this frame has been handled.
        if(view.config.getPowerSavingMode() > 0)
            view.isDecoding.set(false);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setFrameData(long frameTimeMs, Syledex.Config config) {
        this.frameTimeMs = frameTimeMs;
        this.config = config;
    }
}
