/*
 * Holds package-wide default values that configuration code reads at construction, such as the
 * preview resolution, overlay colors and AR settings.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexResolution;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

class SyledexDefaults {
    static final Integer defaultZeroValue = 0;
    static final Boolean defaultFalse = false;
    /**
     * An alias of defaultFalse, so both always hold the same value.
     */
    static final Boolean defaultDisabled = defaultFalse;
    static final SyledexResolution defaultResolution = SyledexResolution.HD;
    /**
     * Alpha 128 gives a half-transparent red line.
     */
    static final int defaultRoiLineColor = Color.argb(128, 255, 0, 0);
    /**
     * Alpha 102 of 255 gives black at about 40 percent opacity behind the region of interest.
     */
    static final int defaultRoiOverlayBackgroundColor = Color.argb(102, 0, 0, 0);
    static final SyledexARMode defaultArMode = SyledexARMode.OFF;
    static final SyledexAROverlayRefresh defaultAROverlayRefresh = SyledexAROverlayRefresh.SMOOTH;
    static final int defaultScanningIndicatorColor = Color.argb(128, 255, 0, 0);
    static final int defaultArSuccessColor = Color.parseColor("#4FC778");
    static final int defaultArErrorColor = Color.parseColor("#CC0119");
    static final SyledexARLocationType defaultArLocationType = SyledexARLocationType.BOUNDINGBOX;
    static final SyledexARHeaderShowMode defaultArHeaderShowMode = SyledexARHeaderShowMode.ONSELECTED;
}
