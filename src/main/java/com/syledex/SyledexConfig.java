package com.syledex;

import android.content.Context;
import android.graphics.Color;
import android.view.Surface;

import com.syledex.enums.SyledexResolution;

/**
 * Configuration class for the {@Link SyledexView}
 */

public class SyledexConfig {
    /**
     * Holds the same instance as regionOfInterest after an apply. setRegionOfInterest always
     * installs a new rect, so a later change shows up as a field difference.
     */
    Syledex.BKRect lastAppliedRegion;

    /**
     * Created once, in the constructor. Every ROI apply goes to this one decoder config.
     */
    private final Syledex.Config decoderConfig;
    public SyledexArConfig arConfig = new SyledexArConfig();

    private int locationLineColor;
    private float locationLineWidth;
    private int roiLineColor;
    private float roiLineWidth;
    private int scanningIndicatorColor;
    private float scanningIndicatorWidth;
    private int scanningIndicatorAnimation;
    public float currentZoomFactor;
    private boolean scanningIndicatorAlwaysVisible;
    private int roiOverlayBackgroundColor;
    private boolean closeSessionOnResultEnabled;
    private boolean imageResultEnabled;
    private boolean locationInImageResultEnabled;
    private Syledex.BKRect regionOfInterest;
    private boolean locationInPreviewEnabled;
    private boolean pinchToZoomEnabled;
    private boolean regionOfInterestVisible;
    private SyledexResolution syledexResolution;
    private boolean showDuplicatesLocations;
    private boolean beepOnSuccessEnabled;
    private boolean vibrateOnSuccessEnabled;
    private int thresholdBetweenDuplicatesScans;
    /**
     * Stored as given, with no range check. Values above 0 make the decode listeners clear the
     * view's isDecoding flag after each callback.
     */
    private int powerSavingMode;
    private boolean thumbnailOnResultEnabled;

    /**
     * Configuration class for the {@Link SyledexView}
     *
     * @param context    Context of the calling activity or class
     * @param licenseKey String value containing the license key
     */
    public SyledexConfig(Context context, String licenseKey, Syledex.LicenseCheckListener licenseCheckListener) {
        // The application context is passed, so the decoder does not hold on to the calling
        // activity.
        this.decoderConfig = Syledex.InitializeWithLicenseKey(context.getApplicationContext(), licenseKey, licenseCheckListener);
        // Runs straight after initialization, before any global option is set below.
        decoderConfig.ConfigInit();

        locationLineColor = Color.RED;
        locationLineWidth = 4.0F;
        roiLineColor = SyledexDefaults.defaultRoiLineColor;
        roiLineWidth = 4.0F;
        scanningIndicatorWidth = 4.0f;
        scanningIndicatorColor = SyledexDefaults.defaultScanningIndicatorColor;
        roiOverlayBackgroundColor = SyledexDefaults.defaultRoiOverlayBackgroundColor;
        scanningIndicatorAnimation = 0;
        closeSessionOnResultEnabled = true;
        imageResultEnabled = false;
        locationInImageResultEnabled = false;
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads, Math.min(2, Runtime.getRuntime().availableProcessors()));

        // Percentages of the frame. The default covers the whole frame.
        regionOfInterest = new Syledex.BKRect(0, 0, 100, 100);
        locationInPreviewEnabled = true;
        pinchToZoomEnabled = false;
        regionOfInterestVisible = false;
        syledexResolution = SyledexDefaults.defaultResolution;

        beepOnSuccessEnabled = true;
        vibrateOnSuccessEnabled = false;
        thresholdBetweenDuplicatesScans = 5;
        thumbnailOnResultEnabled = true;
        showDuplicatesLocations = true;
        currentZoomFactor = 1.0F;

        powerSavingMode = 0;
    }

    /** Get the maximum number of CPU cores/threads used in the concurrent decoders worker pool */
    public static int GetThreadsLimit() {
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads);
    }

    /**
     * Set the maximum number of CPU cores/threads used in the concurrent decoders pool.
     * @param threadsLimit Number of CPU cores/threads. Cannot exceed the available CPU cores.
     */
    public static void SetThreadsLimit(int threadsLimit) {
        // Only the upper bound is checked against the device's core count.
        if (threadsLimit <= Runtime.getRuntime().availableProcessors()) {
            Syledex.SetGlobalOption(Syledex.Config.GlobalOption_SetMaximumThreads, threadsLimit);
        } else {
            throw new IllegalArgumentException("threadsLimit exceed the number of available CPU cores");
        }
    }

    /** Get the current multicode location caching state */
    public static boolean IsMulticodeCachingEnabled() {
        // The option stores 1 for enabled. Any other value reads as disabled.
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingEnabled) == 1;
    }

    /**
     * Enable or disable multicode location caching.
     * @param enabled true to enable, false to disable
     */
    public static void SetMulticodeCachingEnabled(boolean enabled) {
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingEnabled, enabled ? 1 : 0);
    }

    /** Get the current multicode location caching duration */
    public static int GetMulticodeCachingDuration() {
        return Syledex.GetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration);
    }

    /**
     * Set the duration for which the multicode locations will be cached.
     * @param duration  duration of the caching
     */
    public static void SetMulticodeCachingDuration(int duration) {
        Syledex.SetGlobalOption(Syledex.Config.GlobalOption_MulticodeCachingDuration, duration);
    }

    /**
     * Gets the instance of the decoder configuration
     *
     * @return a {@link Syledex.Config} instance
     */
    public Syledex.Config getDecoderConfig() {
        return decoderConfig;
    }

    public SyledexArConfig getArConfig() {
        return arConfig;
    }

    /**
     * Get the location color of the wireframe displayed over the found barcodes.
     *
     * @return locationLineColor value
     */
    public int getLocationLineColor() {
        return locationLineColor;
    }

    /**
     * Set the location color of the wireframe displayed over the found barcodes.
     *
     * @param locationLineColor value of the color
     */
    public void setLocationLineColor(int locationLineColor) {
        this.locationLineColor = locationLineColor;
    }

    public void setPowerSavingMode(int powerSavingMode) {
        this.powerSavingMode = powerSavingMode;
    }

    public int getPowerSavingMode() {
        return powerSavingMode;
    }

    /**
     * Get the line width of the wireframe displayed over the found barcodes.
     *
     * @return locationLineWidth value
     */
    public float getLocationLineWidth() {
        return locationLineWidth;
    }

    /**
     * Set the line width of the wireframe displayed over the found barcodes.
     *
     * @param locationLineWidth desired value of the line width
     */
    public void setLocationLineWidth(float locationLineWidth) {
        this.locationLineWidth = locationLineWidth;
    }

    /**
     * Get the color of the region of interest indicator lines
     * @return  Region of Interest indicator lines color value
     */
    public int getRoiLineColor() {
        return roiLineColor;
    }


    /**
     * Get the color of the scanning indicator lines
     * @return  Scanning indicators lines color value
     */
    public int getScanningIndicatorColor() {
        return scanningIndicatorColor;
    }

    /**
     * Set the color of the scanning indicator lines
     * @param scanningIndicatorColor desired color of the scanning indicator lines
     */
    public void setScanningIndicatorColor(int scanningIndicatorColor) {
        this.scanningIndicatorColor = scanningIndicatorColor;
    }

    /**
     * Get the width of the scanning indicator line
     * @return  Scanning indicator line width
     */
    public float getScanningIndicatorWidth() {
        return scanningIndicatorWidth;
    }

    /**
     * Get the animation used for the scanning indicator line
     */
    public int getScanningIndicatorAnimation() {
        return scanningIndicatorAnimation;
    }

    /**
     * Set the animation for the scanning indicator line
     * @param scanningIndicatorAnimation desired animation for the scanning indicator line
     */
    public void setScanningIndicatorAnimation(int scanningIndicatorAnimation) {
        this.scanningIndicatorAnimation = scanningIndicatorAnimation;
    }

    /**
     * Set the width of the scanning indicator line
     * @param scanningIndicatorWidth desired width of the scanning indicator line
     */
    public void setScanningIndicatorWidth(float scanningIndicatorWidth) {
        this.scanningIndicatorWidth = scanningIndicatorWidth;
    }

    /**
     * Set whether the scanning indicator line should be visible without touching the screen
     * @param scanningIndicatorAlwaysVisible  whether the scanning indicator line should be visible without touching the screen
     */
    public void setScanningIndicatorAlwaysVisible(boolean scanningIndicatorAlwaysVisible){
        this.scanningIndicatorAlwaysVisible = scanningIndicatorAlwaysVisible;
    }

    /**
     * Get whether the scanning indicator line should be visible without touching the screen
     * @return Whether the scanning indicator line should be visible without touching the screen
     */
    public boolean isScanningIndicatorAlwaysVisible(){
        return scanningIndicatorAlwaysVisible;
    }

    /**
     * Set the color of the region of interest indicator lines
     * @param roiLineColor value of the color
     */
    public void setRoiLineColor(int roiLineColor) {
        this.roiLineColor = roiLineColor;
    }

    /**
     * Get the line width of the region of interest wireframe
     * @return value of the line width
     */
    public float getRoiLineWidth() {
        return roiLineWidth;
    }

    /**
     * Set the line width of the region of interest wireframe
     * @param roiLineWidth  value of the line width, the default is 4.0
     */
    public void setRoiLineWidth(float roiLineWidth) {
        this.roiLineWidth = roiLineWidth;
    }

    /**
     * Get the background color of the overlay over the region of interest
     * @return value of the background color
     */
    public int getRoiOverlayBackgroundColor() {
        return roiOverlayBackgroundColor;
    }

    /**
     * Set the background color of the overlay over the region of interest
     * @param roiOverlayBackgroundColor value of the color
     */
    public void setRoiOverlayBackgroundColor(int roiOverlayBackgroundColor) {
        this.roiOverlayBackgroundColor = roiOverlayBackgroundColor;
    }

    /**
     * Set whether to enable the frames to be drawn over the duplicate scans
     * @param value true or false
     */
    public void setShowDuplicatesLocations(boolean value) {
        this.showDuplicatesLocations = value;
    }

    /**
     * Get the current value whether the frames to be drawn over the duplicate scans
     * @return true or false
     */
    public boolean getShowDuplicatesLocations() {
        return showDuplicatesLocations;
    }

    public boolean isCloseSessionOnResultEnabled() {
        return closeSessionOnResultEnabled;
    }

    public void setCloseSessionOnResultEnabled(boolean closeSessionOnResultEnabled) {
        this.closeSessionOnResultEnabled = closeSessionOnResultEnabled;
    }

    public boolean isImageResultEnabled() {
        return imageResultEnabled;
    }

    public void setImageResultEnabled(boolean imageResultEnabled) {
        this.imageResultEnabled = imageResultEnabled;
    }

    public boolean isLocationInImageResultEnabled() {
        return locationInImageResultEnabled;
    }

    public void setLocationInImageResultEnabled(boolean locationInImageResultEnabled) {
        this.locationInImageResultEnabled = locationInImageResultEnabled;
    }

    public Syledex.BKRect getRegionOfInterest() {
        // Returns a copy. A caller changing it cannot alter the stored ROI behind the change check
        // in applyRegionForOrientation.
        return new Syledex.BKRect(regionOfInterest.left, regionOfInterest.top, regionOfInterest.width, regionOfInterest.height);
    }

    public void setRegionOfInterest(float left, float top, float width, float height) {
        // All values are percentages. For example, left 20 with width 80 passes, but left 30 with
        // width 80 reaches 110 and is rejected.
        if (left < 0 || left > 99 || top < 0 || top > 99) {
            throw new IllegalArgumentException("left and top must be between 0 and 99");
        } else if (width > 100 || width <= 0 || height > 100 || height <= 0) {
            throw new IllegalArgumentException("width and height must be between 1 and 100");
        } else if (left + width > 100 || top + height > 100) {
            throw new IllegalArgumentException("left + width and top + height must be <= 100");
        } else {
            // A new instance is required here. Mutating the old one would also change
            // lastAppliedRegion, so the change check would never see a difference.
            regionOfInterest = new Syledex.BKRect(left, top, width, height);
        }
    }

    /**
     * Convert the stored %-based ROI to the given orientation and view size
     * and push it to the decoder. Skips the transform if the % ROI is unchanged since
     * the last call and {@code forceReapply} is false.
     *
     * @return {@code true} if the ROI was converted and applied to the decoder; {@code false} if
     * it was unchanged and left untouched.
     */
    boolean applyRegionForOrientation(boolean forceReapply, int uiOrientation,
                                      int baseW, int baseH,
                                      int viewW, int viewH) {
        // Skip when the ROI is unchanged since the last apply, unless forced.
        if (!forceReapply && lastAppliedRegion != null
                && lastAppliedRegion.left == regionOfInterest.left
                && lastAppliedRegion.top == regionOfInterest.top
                && lastAppliedRegion.width == regionOfInterest.width
                && lastAppliedRegion.height == regionOfInterest.height) {
            // No decoder call is made, and lastAppliedRegion stays as it is.
            return false;
        }

        float l = regionOfInterest.left;
        float t = regionOfInterest.top;
        float w = regionOfInterest.width;
        float h = regionOfInterest.height;

        // Orientations outside 0..3 match no case and send the stored percentages unchanged.
        switch (uiOrientation) {
            // Axes are swapped for orientations 0 and 2.
            case 0:
            // The decoder's left comes from the UI top, and its top is the mirrored right edge.
            // Example with equal sizes: l=10, w=30, t=20, h=40 becomes l=20, w=40, t=60, h=30.
            case 2: {
                // When the base height differs from the view height, the base is treated as
                // centred in the view. Example: baseH 1000, viewH 1200, t 10, h 50 gives top
                // (100+100)/1200*100 ≈ 16.7 and height 500/1200*100 ≈ 41.7.
                if (baseH != viewH) {
                    float tempTop = ((t / 100.0f * baseH) + (viewH - baseH) / 2.0f) / viewH * 100.0f;
                    float tempHeight = (h / 100.0f) * baseH / viewH * 100.0f;
                    float tempWidth = 100 - (l + w);
                    float oldWidth = w;
                    l = tempTop;
                    w = tempHeight;
                    t = tempWidth;
                    h = oldWidth;
                } else if (baseW != viewW) {
                    // Only one axis is rescaled. When both sizes differ, the height branch above
                    // wins.
                    float tempTop = (viewW - ((l + w) / 100.0f * baseW + (viewW - baseW) / 2.0f)) / viewW * 100.0f;
                    float tempWidth = (w / 100.0f) * baseW / viewW * 100.0f;
                    float tempHeight = h;
                    float tempLeft = t;
                    l = tempLeft;
                    w = tempHeight;
                    t = tempTop;
                    h = tempWidth;
                } else {
                    float tempTop = 100 - (l + w);
                    float tempWidth = w;
                    float tempHeight = h;
                    float tempLeft = t;
                    l = tempLeft;
                    w = tempHeight;
                    t = tempTop;
                    h = tempWidth;
                }
                // Orientation 2 is orientation 0 turned half way, so both axes are mirrored.
                // Example: l=20, w=40 becomes l=40.
                if (uiOrientation == 2) {
                    l = 100 - (l + w);
                    t = 100 - (t + h);
                }
                break;
            }
            // Axes are kept for orientations 1 and 3.
            case 1:
            case 3: {
                // The same centring rescale as above, but with axes kept. Height takes precedence
                // over width.
                if (baseH != viewH) {
                    t = ((t / 100.0f * baseH) + (viewH - baseH) / 2.0f) / viewH * 100.0f;
                    h = (h / 100.0f) * baseH / viewH * 100.0f;
                } else if (baseW != viewW) {
                    l = ((l / 100.0f * baseW) + (viewW - baseW) / 2.0f) / viewW * 100.0f;
                    w = (w / 100.0f) * baseW / viewW * 100.0f;
                }
                // Orientation 3 mirrors both axes of orientation 1.
                if (uiOrientation == 3) {
                    l = 100 - (l + w);
                    t = 100 - (t + h);
                }
                break;
            }
        }

        decoderConfig.SetRegionOfInterest(l, t, w, h);
        // Records the applied rect so an unchanged ROI is skipped next time.
        lastAppliedRegion = regionOfInterest;
        return true;
    }

    public boolean isLocationInPreviewEnabled() {
        return locationInPreviewEnabled;
    }

    public void setLocationInPreviewEnabled(boolean locationInPreviewEnabled) {
        this.locationInPreviewEnabled = locationInPreviewEnabled;
    }

    public boolean isPinchToZoomEnabled() {
        return pinchToZoomEnabled;
    }

    public void setPinchToZoomEnabled(boolean pinchToZoomEnabled) {
        this.pinchToZoomEnabled = pinchToZoomEnabled;
    }

    public boolean isRegionOfInterestVisible() {
        return this.regionOfInterestVisible;
    }


    public void setRegionOfInterestVisible(boolean regionOfInterestVisible) {
        this.regionOfInterestVisible = regionOfInterestVisible;
    }

    public SyledexResolution getSyledexResolution() {
        return syledexResolution;
    }

    public void setSyledexResolution(SyledexResolution syledexResolution) {
        this.syledexResolution = syledexResolution;
    }

    public boolean isBeepOnSuccessEnabled() {
        return beepOnSuccessEnabled;
    }

    public void setBeepOnSuccessEnabled(boolean beepOnSuccessEnabled) {
        this.beepOnSuccessEnabled = beepOnSuccessEnabled;
    }

    public boolean isVibrateOnSuccessEnabled() {
        return vibrateOnSuccessEnabled;
    }

    public void setVibrateOnSuccessEnabled(final boolean vibrateOnSuccessEnabled) {
        this.vibrateOnSuccessEnabled = vibrateOnSuccessEnabled;
    }

    public void setThresholdBetweenDuplicatesScans(int thresholdBetweenDuplicatesScans) {
        this.thresholdBetweenDuplicatesScans = thresholdBetweenDuplicatesScans;
    }

    public int getThresholdBetweenDuplicatesScans() {
        return thresholdBetweenDuplicatesScans;
    }

    public void setThumbnailOnResultEnabled(boolean thumbnailOnResultEnabled) {
        this.thumbnailOnResultEnabled = thumbnailOnResultEnabled;
    }

    public boolean getThumbnailOnResulEnabled() {
        return thumbnailOnResultEnabled;
    }

    Syledex.BKRect lastRegionOfInterest;
    /**
     * Converts the stored region (percent of the preview) into decoder coordinates for the given
     * display rotation and sends it. Returns false when nothing was sent.
     */
    boolean updateRegionForOrientation(boolean force, int orientation, int lastWidth, int lastHeight, int newWidth, int newHeight) {
        // Skips the work when the region matches the one last sent, unless force is set. On the
        // first call lastRegionOfInterest is null, so the region is always sent.
        if (!force && lastRegionOfInterest != null && lastRegionOfInterest.left == regionOfInterest.left && lastRegionOfInterest.top == regionOfInterest.top && lastRegionOfInterest.width == regionOfInterest.width && lastRegionOfInterest.height == regionOfInterest.height) {
            return false;
        }
        float newRoiLeft = regionOfInterest.left;
        float newRoiTop = regionOfInterest.top;
        float newRoiWidth = regionOfInterest.width;
        float newRoiHeight = regionOfInterest.height;
        if ((orientation == Surface.ROTATION_0) || (orientation == Surface.ROTATION_180)) {
            // in portrait we set RegionOfInterest with swapped left and right edges
            if (lastHeight != newHeight) {
                // Treats the old frame as centred inside the new one, so the region keeps its
                // pixel position. With lastHeight 1000, newHeight 1200 and top 20: (100 + 200) /
                // 1200 * 100 = 25.
                newRoiTop = (((newHeight - lastHeight) / 2.0f) + (newRoiTop / 100.0f * lastHeight)) / newHeight * 100.0f;

                // Keeps the same pixel height in the new frame. With the same numbers, a height of
                // 60 becomes 1000 * 0.6 / 1200 * 100 = 50.
                newRoiHeight = lastHeight * (newRoiHeight / 100.0f) / newHeight * 100.0f;

                // Mirrors horizontally: the old right edge becomes the new left. With left 10 and
                // width 30, left becomes 60.
                newRoiLeft = 100.0f - (newRoiLeft + newRoiWidth);
            } else if (lastWidth != newWidth) {
                // Centres the old width inside the new one and mirrors in one step by measuring
                // from the right edge (left + width).
                newRoiLeft = (newWidth - (((newWidth - lastWidth) / 2.0f) + ((newRoiLeft + newRoiWidth) / 100.0f * lastWidth))) / newWidth * 100.0f;

                newRoiWidth = lastWidth * (newRoiWidth / 100.0f) / newWidth * 100.0f;
            } else {
                // With an unchanged size only the horizontal mirroring of the portrait case
                // applies.
                newRoiLeft = 100.0f - (newRoiLeft + newRoiWidth);
            }

            // A 180 degree rotation flips both axes on top of the portrait mapping.
            if (orientation == Surface.ROTATION_180) {
                newRoiLeft = 100.0f - (newRoiLeft + newRoiWidth);
                newRoiTop = 100.0f - (newRoiTop + newRoiHeight);
            }

            // the region is passed to the decoder with x and y axes swapped
            float tempLeft = newRoiLeft;
            float tempTop = newRoiTop;
            newRoiLeft = tempTop;
            newRoiTop = tempLeft;

            tempLeft = newRoiWidth;
            float tempHeight = newRoiHeight;
            newRoiWidth = tempHeight;
            newRoiHeight = tempLeft;
        } else if ((orientation == Surface.ROTATION_90) || (orientation == Surface.ROTATION_270)) {
            if (lastHeight != newHeight) {
                newRoiTop = (((newHeight - lastHeight) / 2.0f) + (newRoiTop / 100.0f * lastHeight)) / newHeight * 100.0f;

                newRoiHeight = lastHeight * (newRoiHeight / 100.0f) / newHeight * 100.0f;
            } else if (lastWidth != newWidth) {
                newRoiLeft = (((newWidth - lastWidth) / 2.0f) + (newRoiLeft / 100.0f * lastWidth)) / newWidth * 100.0f;

                newRoiWidth = lastWidth * (newRoiWidth / 100.0f) / newWidth * 100.0f;
            }

            // A 270 degree rotation flips both axes of the landscape mapping.
            if (orientation == Surface.ROTATION_270) {
                newRoiLeft = 100.0f - (newRoiLeft + newRoiWidth);
                newRoiTop = 100.0f - (newRoiTop + newRoiHeight);
            }
        }

        decoderConfig.SetRegionOfInterest(newRoiLeft, newRoiTop, newRoiWidth, newRoiHeight);
        // This stores the reference, not a copy. The check above still works because
        // setRegionOfInterest always replaces the object instead of changing it.
        lastRegionOfInterest = regionOfInterest;

        return true;
    }

    /** Log settings */
    public static boolean LogsEnabled = false;
}
