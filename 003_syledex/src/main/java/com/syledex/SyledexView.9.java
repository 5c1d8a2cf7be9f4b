package com.syledex;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDAnimationListener;
import com.syledex.utils.BKDToneGenerator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {
    public SyledexConfig config;
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
    BKDCameraManager cameraManager;
    private SyledexCameraContainer previewContainer;
    Syledex.BKImage currentImage3;
    Syledex.BKImage currentImage2;
    private BKDOverlayManager overlayManager;
    private BKDToneGenerator toneGenerator;
    private Vibrator vibrator;

    /**
     * Holds when a decode happened and how long it took, both in milliseconds.
     */
    public static class DecodeEntry {
        public final long timestampMs;
        public final long decodeTimeMs;
        public DecodeEntry(long t, long d) {
            this.timestampMs = t;
            this.decodeTimeMs = d;
        }
    }

    private final AtomicBoolean busy = new AtomicBoolean(false);
    private boolean cameraSessionActive = false;
    private boolean autoFlash = false;
    private Boolean pendingFlag = false;

    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    private Handler uiHandler;
    private Runnable pendingRunnable;

    private BarcodeScannerStats scannerStats;
    private ArrayList<Pair<Date, String>> decodeLog;

    int offsetX = 0;
    int offsetY = 0;

    /**
     * Builds a copy whose location points are fresh objects, so changing the source entry's points
     * later never moves the copy's points. A location stays null on the copy when the source
     * location or its point array is null.
     */
    private BarcodeCacheEntry copyCacheEntry(BarcodeCacheEntry src) {
        BarcodeCacheEntry copy = new BarcodeCacheEntry();

        // Basic fields (strings are immutable → safe to assign directly)
        copy.textualData = src.textualData;
        // The copy is always marked selected, whatever the source's selection state was.
        copy.isSelected = true;
        copy.isVisible = src.isVisible;
        copy.barcodeType = src.barcodeType;
        copy.lastDetectedTime = src.lastDetectedTime;
        copy.progress = src.progress;

        // currentLocation: new location with copied points
        if (src.currentLocation != null && src.currentLocation.points != null) {
            copy.currentLocation = new Syledex.BKLocation();
            copy.currentLocation.points = new Syledex.BKPoint[src.currentLocation.points.length];
            for (int i = 0; i < src.currentLocation.points.length; i++) {
                Syledex.BKPoint p = src.currentLocation.points[i];
                copy.currentLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
            }
        }

        // targetLocation: same as above
        if (src.targetLocation != null && src.targetLocation.points != null) {
            copy.targetLocation = new Syledex.BKLocation();
            copy.targetLocation.points = new Syledex.BKPoint[src.targetLocation.points.length];
            for (int i = 0; i < src.targetLocation.points.length; i++) {
                Syledex.BKPoint p = src.targetLocation.points[i];
                copy.targetLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
            }
        }

        return copy;
    }


    /**
     * Bound to the main looper, so work posted here runs on the UI thread.
     */
    private final Handler uiHandler2 = new Handler(Looper.getMainLooper());


    /**
     * Returns null for a null bitmap, null points or a non-positive width or height. It also
     * returns null when the warp throws IllegalArgumentException.
     */
    private Bitmap cropBitmapToPoints(Bitmap sourceBitmap, Syledex.BKPoint[] points, Integer padding, Boolean drawLocations) {
        if (sourceBitmap == null || points == null || sourceBitmap.getWidth() <= 0 || sourceBitmap.getHeight() <= 0) {
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
            return null;
        }

        Bitmap croppedBitmap = null;
        int rotationFrontEnd = getDisplayRotation();

        int targetRotationDegrees = 0;

        try {

            croppedBitmap = Syledex.BKImageUtils.warpBitmapFromLocationPoints(sourceBitmap, points, -targetRotationDegrees, 0, 0.0f, 0, 0f, false);

        } catch (IllegalArgumentException e) {
            Log.e("BitmapError", "Error cropping bitmap: " + e.getMessage());
        }

        return croppedBitmap;
    }

    /**
     * The "main" key falls back to result.location when the extras have no entry for it. No image
     * is added when no location is found. Any exception is logged and swallowed, so one failed
     * crop does not end the caller's work.
     */
    private void addResultImage(Bitmap fullImage, Syledex.Result result, String locationKey, String imageKey, Boolean drawLocation) {
        try {
            Syledex.BKLocation location = result.getLocationFromExtras(locationKey);
            if (location == null && "main".equals(locationKey)) {
                location = result.location;
            }

            if (location != null && location.points != null) {
                Bitmap croppedImage = cropBitmapToPoints(fullImage, location.points, 0, drawLocation);
                addImage(croppedImage, imageKey, result.images, new Syledex.Result[]{result});
            }
        } catch (Exception e) {
            Log.e("ImageProcessingError", "Error processing " + imageKey + " image: " + e.getMessage());
        }
    }

    /**
     * getDisplay() is null while the view is detached, so 0 is returned then.
     */
    private int getDisplayRotation() {
        Display display = getDisplay();
        return display != null ? display.getRotation() : 0;
    }

    /**
     * Results already in decodeLog within the configured duplicate threshold are dropped. Beep,
     * vibration, emitting and location drawing all happen only when at least one result remains.
     */
    private void processNewResults(Syledex.Result[] results, Syledex.BKLocation[] currentLocations, Syledex.BKImage imageData, Syledex.BKLocation[] newLocations, BKDAnimationListener listener) {
        Syledex.Result[] unseenResults = BarcodeRenderer.filterRepeatedResults(decodeLog, results, config.getThresholdBetweenDuplicatesScans());
        if (unseenResults.length > 0) {
            playSuccessBeep();
            vibrateOnSuccess();
            emitResults(unseenResults, currentLocations, imageData);

            // Locations are drawn here only with AR off and duplicate locations hidden.
            if (config.arConfig.arMode == SyledexARMode.OFF && config.getShowDuplicatesLocations() == false) {
                overlayManager.drawResultsLocations(imageData.width, imageData.height, offsetX, offsetY, newLocations, config.getLocationLineColor(), config.getLocationLineWidth(), listener);
            }
        }
    }

    /**
     * Passes a duplicate threshold of 0, unlike processNewResults. Unlike that method it never
     * beeps, and it calls emitResults even when filtering leaves nothing.
     */
    private void processAllResults(Syledex.Result[] results, Syledex.BKLocation[] currentLocations, Syledex.BKImage imageData, Syledex.BKLocation[] locations, BKDAnimationListener listener) {
        Syledex.Result[] createdResults = BarcodeRenderer.filterRepeatedResults(decodeLog, results, 0);
        if (createdResults.length > 0) {
            vibrateOnSuccess();
            emitResults(createdResults, currentLocations, imageData);

            if (config.arConfig.arMode == SyledexARMode.OFF && config.getShowDuplicatesLocations() == false) {
                overlayManager.drawResultsLocations(imageData.width, imageData.height, offsetX, offsetY, locations, config.getLocationLineColor(), config.getLocationLineWidth(), listener);
            }
        } else if (createdResults.length == 0) {
            emitResults(new Syledex.Result[]{}, currentLocations, imageData);
        }
    }

    /**
     * Returns early when the view is not attached to a display or no config is set.
     */
    private void updateRoiOverlay(boolean applyConfig) {
        Display display = getDisplay();
        if (display == null || config == null) return;

        int containerWidth = previewContainer.getSurfaceView().getMeasuredWidth();
        int containerHeight = previewContainer.getSurfaceView().getMeasuredHeight();

        // The region is recomputed for the current rotation from both this view's size and the
        // measured preview surface size. The result says whether the region moved.
        boolean regionChanged = config.applyRegionForOrientation(applyConfig, display.getRotation(), this.getWidth(), this.getHeight(), containerWidth, containerHeight);

        // This is a boxed Boolean, so it must never be set to null or unboxing here throws. It
        // only picks whether the overlay update gets false or true as its tenth argument.
        if (pendingFlag) {
            if (config.isRegionOfInterestVisible() && (regionChanged || isRoiStyleChanged(config))) {

                overlayManager.updateROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0f, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), false, config.isScanningIndicatorAlwaysVisible());
            }

        } else {

            if (config.isRegionOfInterestVisible() && (regionChanged || isRoiStyleChanged(config))) {
                overlayManager.updateROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0f, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), true, config.isScanningIndicatorAlwaysVisible());
            }
        }

        // This runs on every call, unlike the update above, which runs only when the region or its
        // style changed.
        if (!config.isRegionOfInterestVisible()) {
            overlayManager.removeROIOverlay();
        } else {
            overlayManager.addROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0.f, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), true, config.isScanningIndicatorAlwaysVisible());
        }
    }

    /**
     * Any difference in line color, line width or background color counts as a change. Scanning
     * indicator settings are not compared.
     */
    private boolean isRoiStyleChanged(SyledexConfig config) {
        return config.getRoiLineColor() != overlayManager.getROIActiveLineColor() ||
                config.getRoiLineWidth() != overlayManager.getROIActiveLineWidth() ||
                config.getRoiOverlayBackgroundColor() != overlayManager.getROIActiveOverlayBackgroundColor();
    }

    private void playSuccessBeep() {
        if (config != null && config.isBeepOnSuccessEnabled()) {
            toneGenerator.playBeepSound();
        }
    }

    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            // Cancelling first makes a new success restart a single 150 ms pulse instead of
            // stacking on a running one.
            vibrator.cancel();
            vibrator.vibrate(150L);
        }
    }

    /**
     * The check runs on the thread posted to by uiHandler. The stored reference is cleared after
     * one run, so a registration gets at most one answer. When the soft reference has been
     * collected, nothing is called but the field is still cleared.
     */
    private void notifyFlashAvailable(SoftReference<FlashAvailableCallback> flashCallbackRef) {
        if (flashCallbackRef == null) return;
        uiHandler.post(() -> {
            FlashAvailableCallback cb = this.flashCallbackRef.get();
            if (cb != null) {
                // Camera parameters are read before asking about flash.
                cameraManager.getCameraParams();
                boolean hasFlash = cameraManager.isFlashAvailable();
                cb.onFlashAvailable(hasFlash);
            }
            this.flashCallbackRef = null;
        });
    }

    /**
     * Same one-shot pattern as the flash notice. The max zoom is read after refreshing camera
     * parameters.
     */
    private void notifyMaxZoomAvailable(SoftReference<MaxZoomAvailableCallback> zoomCallbackRef) {
        if (zoomCallbackRef == null) return;
        uiHandler.post(() -> {
            MaxZoomAvailableCallback cb = zoomCallbackRef.get();
            if (cb != null) {
                cameraManager.getCameraParams();
                int maxZoom = cameraManager.getMaxCameraZoom();
                cb.onMaxZoomAvailable(maxZoom);
            }
            this.maxZoomCallbackRef = null;
        });
    }

    /**
     * The notice is shown only when no decoder is enabled.
     */
    private void updateNoActiveDecodersText() {
        if (config.getDecoderConfig().GetEnabledDecoders().length == 0) {
            overlayManager.addNoActiveDecodersText();
        } else {
            overlayManager.removeNoActiveDecodersText();
        }
    }
}
