package com.syledex;

import android.content.Context;
import android.graphics.Color;
import android.view.Surface;

import com.syledex.enums.SyledexResolution;

public class SyledexConfig
{
    private final Syledex.Config decoderConfig;

    // extra configs
    private int locationLineColor;
    private float locationLineWidth;
    private int roiLineColor;
    private float roiLineWidth;
    private int roiOverlayBackgroundColor;

    private boolean closeSessionOnResultEnabled;
    private boolean imageResultEnabled;
    private boolean locationInImageResultEnabled;

    private Syledex.BKRect regionOfInterest;

    private boolean locationInPreviewEnabled;
    private boolean pinchToZoomEnabled;
    private boolean regionOfInterestVisible;
    private SyledexResolution syledexResolution;
    private boolean beepOnSuccessEnabled;
    private boolean vibrateOnSuccessEnabled;

    public static boolean LogsEnabled = false;

    // global option 0 is the decoding threads limit
    public static int GetThreadsLimit()
    {
        return Syledex.GetGlobalOption(0);
    }
    public static void SetThreadsLimit(int threadsLimit)
    {
        // Only the upper bound is checked against the number of CPU cores.
        if(threadsLimit <= Runtime.getRuntime().availableProcessors())
        {
            Syledex.SetGlobalOption(0, threadsLimit);
        }
        else {
            throw new IllegalArgumentException("threadsLimit exceed the number of available CPU cores");
        }
    }

    public SyledexConfig(Context context, String key, Syledex.LicenseCheckListener licenseCheckListener) {
        // The application context is passed instead of the given context.
        decoderConfig = Syledex.InitializeWithLicenseKey(context.getApplicationContext(), key, licenseCheckListener);
        decoderConfig.ConfigInit();

        locationLineColor = Color.RED;
        locationLineWidth = 4;
        roiLineColor = Color.RED;
        roiLineWidth = 3;
        roiOverlayBackgroundColor = Defaults.roiOverlayBackgroundColor;
        closeSessionOnResultEnabled = true;
        imageResultEnabled = false;
        locationInImageResultEnabled = false;

        // Every new config resets the global thread limit to at most 2, which replaces any earlier
        // SetThreadsLimit call.
        int cores = Math.min(2, Runtime.getRuntime().availableProcessors());
        Syledex.SetGlobalOption(0, cores);

        // The default region is a centred band 94% wide and 60% high, with left 3 and top 20.
        regionOfInterest = new Syledex.BKRect(3, 20, 94, 60);
        locationInPreviewEnabled = true;
        pinchToZoomEnabled = false;
        regionOfInterestVisible = true;
        syledexResolution = Defaults.syledexResolution;
        beepOnSuccessEnabled = true;
        vibrateOnSuccessEnabled = true;
    }

    public Syledex.Config getDecoderConfig() {
        return decoderConfig;
    }

    public int getLocationLineColor() {
        return locationLineColor;
    }
    public void setLocationLineColor(int locationLineColor) {
        this.locationLineColor = locationLineColor;
    }

    public float getLocationLineWidth() {
        return locationLineWidth;
    }
    public void setLocationLineWidth(float locationLineWidth) {
        this.locationLineWidth = locationLineWidth;
    }

    public int getRoiLineColor() {
        return roiLineColor;
    }
    public void setRoiLineColor(int roiLineColor) {
        this.roiLineColor = roiLineColor;
    }

    public float getRoiLineWidth() {
        return roiLineWidth;
    }
    public void setRoiLineWidth(float roiLineWidth) {
        this.roiLineWidth = roiLineWidth;
    }

    public int getRoiOverlayBackgroundColor() {
        return roiOverlayBackgroundColor;
    }
    public void setRoiOverlayBackgroundColor(int roiOverlayBackgroundColor) {
        this.roiOverlayBackgroundColor = roiOverlayBackgroundColor;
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
        // Returns a copy, so callers cannot change the stored region and skip the range checks in
        // setRegionOfInterest.
        return new Syledex.BKRect(regionOfInterest.left, regionOfInterest.top, regionOfInterest.width, regionOfInterest.height);
    }
    /**
     * All values are percentages of the preview. The region must start inside 0..99 and must not
     * pass 100 on either axis. For example, left 3 with width 94 ends at 97.
     */
    public void setRegionOfInterest(float left, float top, float width, float height)
    {
        if(left < 0 || left > 99 || top < 0 || top > 99)
        {
            throw new IllegalArgumentException("left and top must be between 0 and 99");
        }
        if(width > 100 || width <= 0 || height > 100 || height <= 0)
        {
            throw new IllegalArgumentException("width and height must be between 1 and 100");
        }
        if(left + width > 100 || top + height > 100)
        {
            throw new IllegalArgumentException("left + width and top + height must be <= 100");
        }
        regionOfInterest = new Syledex.BKRect(left, top, width, height);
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
        return regionOfInterestVisible;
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
    public void setVibrateOnSuccessEnabled(boolean vibrateOnSuccessEnabled) {
        this.vibrateOnSuccessEnabled = vibrateOnSuccessEnabled;
    }
}
