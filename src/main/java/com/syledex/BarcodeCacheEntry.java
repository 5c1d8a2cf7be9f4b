/*
 * Mutable per-barcode record for the overlay: animation progress and fade state, current and
 * target locations, selection and visibility, last detection time, thumbnail, text and type.
 */
package com.syledex;

import android.graphics.Bitmap;

public class BarcodeCacheEntry {

    public float progress = 1.0f;
    public float alpha = 1.0f;
    public boolean shouldAnimate;
    public boolean isFadingOut = false;
    public long fadeStartTime = 0;
    public boolean positionsChanged = false;
    public Syledex.BKLocation currentLocation;
    public Syledex.BKLocation targetLocation;
    public boolean isSelected;
    public boolean isVisible;
    public long lastDetectedTime;
    public Bitmap thumbnail;
    public String textualData;
    public String barcodeType;
}
