/*
 * Holds the AR overlay settings as public fields whose defaults come from initializers, several of
 * them from SyledexDefaults. Each field also has a getter and a setter. No setter validates or
 * clamps its value, and callers may write the fields directly. Only the size accessors transform
 * values, so code that reads those fields directly sees the stored, scaled form, while the getters
 * return the caller's units.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;

/**
 * AR overlay settings. Some sizes are stored scaled: line widths and text margins times 2, header
 * heights times 2.5. The getters divide back, so a set followed by a get returns the value passed
 * in, but the public fields hold the scaled value.
 */
public class SyledexArConfig {

    /**
     * Colors are stored and returned unchanged as packed int color values, with no scaling.
     */
    public int selectedLocationColor = SyledexDefaults.defaultArSuccessColor;
    public int nonSelectedLocationLineColor = SyledexDefaults.defaultArErrorColor;
    /**
     * Stored doubled: 5.0 reads back as 2.5 through the getter.
     */
    public float nonSelectedLocationLineWidth = 5.0f;
    /**
     * Scaled like the non-selected width: the default of 5.0 reads back as 2.5 through
     * getSelectedLocationLineWidth.
     */
    public float selectedLocationLineWidth = 5.0f;
    /**
     * Header defaults are stored scaled: 49.399998 reads back as about 19.76, 40 as 16, and 17.5
     * as 7.
     */
    public float headerHeight = 49.399998f;
    public float headerMaxTextHeight = 40;
    public float headerMinTextHeight = 17.5f;
    public int headerTextColorSelected = Color.BLACK;
    public int headerTextColorNonSelected = Color.WHITE;
    /**
     * Margins are stored doubled: 10 reads back as 5, and 6 as 3.
     */
    public float headerHorizontalTextMargin = 10;
    public float headerVerticalTextMargin = 6;
    /**
     * Unscaled, unlike the size fields: the setter stores the value given and the getter returns
     * it as is.
     */
    public int resultDisappearanceDelayMs = 800; //ms
    /**
     * Stored and returned unchanged; nothing here limits its range.
     */
    public float locationTransitionSpeed = 0.3f;
    public SyledexAROverlayRefresh overlayRefresh = SyledexDefaults.defaultAROverlayRefresh;
    public boolean doubleTapToFreezeEnabled = true;
    public boolean imageResultEnabled = false;
    public boolean barcodeThumbnailOnResult = false;

    public SyledexARHeaderShowMode headerShowMode = SyledexDefaults.defaultArHeaderShowMode;
    public SyledexARLocationType locationType = SyledexDefaults.defaultArLocationType;
    public SyledexARMode arMode = SyledexDefaults.defaultArMode;
    /**
     * The default is the bracketed token alone, and the setter stores any string given, including
     * null, without checking it.
     */
    public String headerTextFormat = "[barcode_text]";
    /**
     * Stored and returned unchanged; nothing in this class rejects negative values.
     */
    public int resultLimit = SyledexDefaults.defaultZeroValue;
    /**
     * Boxed public field; the getter unboxes it, so it must not be set to null.
     */
    public Boolean continueScanningOnLimit = SyledexDefaults.defaultFalse;
    /**
     * Same as above: the getter unboxes it, so it must stay non-null.
     */
    public Boolean emitResultsAtSessionEndOnly = SyledexDefaults.defaultFalse;

    /**
     * Does nothing, because every default is set by a field initializer.
     */
    public SyledexArConfig() {

    }

    public void setBarcodeThumbnailOnResultEnabled(boolean barcodeThumbnailOnResult) {
        this.barcodeThumbnailOnResult = barcodeThumbnailOnResult;
    }

    public boolean isBarcodeThumbnailOnResultEnabled() {
        return barcodeThumbnailOnResult;
    }

    public void setImageResultEnabled(boolean imageResultEnabled) {
        this.imageResultEnabled = imageResultEnabled;
    }

    public boolean isImageResultEnabled() {
        return imageResultEnabled;
    }

    public int getSelectedLocationColor() {
        return selectedLocationColor;
    }

    public void setResultLimit(int resultLimit) {
        this.resultLimit = resultLimit;
    }

    public int getResultLimit() {
        return this.resultLimit;
    }

    public void setContinueScanningOnLimit(boolean continueScanningOnLimit) {
        // Autoboxes the primitive argument, so this setter can never store null; only a direct
        // field write can.
        this.continueScanningOnLimit = continueScanningOnLimit;
    }

    public boolean getContinueScanningOnLimit() {
        return this.continueScanningOnLimit;
    }

    public void setEmitResultsAtSessionEndOnly(boolean emitResultsAtSessionEndOnly) {
        this.emitResultsAtSessionEndOnly = emitResultsAtSessionEndOnly;
    }

    public boolean getEmitResultsAtSessionEndOnly() {
        return this.emitResultsAtSessionEndOnly;
    }

    /**
     * Writes selectedLocationColor as given, with no scaling.
     */
    public void setSelectedLocationColor(int selectedLocationColor) { this.selectedLocationColor = selectedLocationColor; }

    public int getNonSelectedLocationColor() {
        return nonSelectedLocationLineColor;
    }

    /**
     * Writes nonSelectedLocationLineColor; this accessor pair leaves "Line" out of its name.
     */
    public void setNonSelectedLocationColor(int nonSelectedLocationColor) {
        this.nonSelectedLocationLineColor = nonSelectedLocationColor;
    }

    /**
     * Halves the stored value. After setNonSelectedLocationLineWidth(3) it returns 3, but if 3 is
     * written straight into the field it returns 1.5.
     */
    public float getNonSelectedLocationLineWidth() { return nonSelectedLocationLineWidth / 2; }

    /**
     * Doubles the value passed in: passing 3 stores 6.
     */
    public void setNonSelectedLocationLineWidth(float nonSelectedLocationLineWidth) { this.nonSelectedLocationLineWidth = nonSelectedLocationLineWidth * 2; }

    public float getSelectedLocationLineWidth() { return selectedLocationLineWidth / 2; }

    /**
     * Doubles before storing, so passing 4 stores 8 and the getter later returns 4.
     */
    public void setSelectedLocationLineWidth(float selectedLocationLineWidth) { this.selectedLocationLineWidth = selectedLocationLineWidth * 2; }

    public float getHeaderHeight() {
        // Divides by 2.5, so a float round trip may not give back exactly the value set, as with
        // the 49.399998 default giving about 19.76.
        return headerHeight / 2.5f;
    }

    /**
     * Multiplies by 2.5: passing 20 stores 50.
     */
    public void setHeaderHeight(float headerHeight) { this.headerHeight = headerHeight * 2.5f; }

    public float getHeaderMaxTextHeight() {
        return headerMaxTextHeight / 2.5f;
    }

    /**
     * Multiplies by 2.5, so passing 16 stores 40, which is the field's default.
     */
    public void setHeaderMaxTextHeight(float headerMaxTextHeight) { this.headerMaxTextHeight = headerMaxTextHeight * 2.5f; }

    public float getHeaderMinTextHeight() {
        return headerMinTextHeight / 2.5f;
    }

    /**
     * Multiplies by 2.5, so passing 7 stores 17.5, which is the field's default.
     */
    public void setHeaderMinTextHeight(float headerMinTextHeight) { this.headerMinTextHeight = headerMinTextHeight * 2.5f; }

    public int getHeaderTextColorSelected() { return headerTextColorSelected; }

    public void setHeaderTextColorSelected(int headerTextColorSelected) { this.headerTextColorSelected = headerTextColorSelected; }

    public int getHeaderTextColorNonSelected() { return headerTextColorNonSelected; }

    public void setHeaderTextColorNonSelected(int headerTextColorNonSelected) { this.headerTextColorNonSelected = headerTextColorNonSelected; }

    public float getHeaderHorizontalTextMargin() {
        return headerHorizontalTextMargin / 2;
    }

    /**
     * Doubles before storing, so passing 5 stores 10, which is the field's default.
     */
    public void setHeaderHorizontalTextMargin(float headerHorizontalTextMargin) { this.headerHorizontalTextMargin = headerHorizontalTextMargin * 2; }

    public float getHeaderVerticalTextMargin() { return headerVerticalTextMargin / 2; }

    /**
     * Doubles before storing, so passing 3 stores 6, which is the field's default.
     */
    public void setHeaderVerticalTextMargin(float headerVerticalTextMargin) { this.headerVerticalTextMargin = headerVerticalTextMargin * 2; }

    public int getResultDisappearanceDelayMs() { return resultDisappearanceDelayMs; }

    public void setResultDisappearanceDelayMs(int resultDisappearanceDelayMs) { this.resultDisappearanceDelayMs = resultDisappearanceDelayMs; }

    public float getLocationTransitionSpeed() { return locationTransitionSpeed; }

    public void setLocationTransitionSpeed(float locationTransitionSpeed) { this.locationTransitionSpeed = locationTransitionSpeed; }

    public SyledexARLocationType getLocationType() { return locationType; }

    /**
     * Enum setters such as this one store null without complaint, so readers of these fields
     * cannot assume they are non-null.
     */
    public void setLocationType(SyledexARLocationType locationType) { this.locationType = locationType; }

    public SyledexARHeaderShowMode getHeaderShowMode() { return headerShowMode; }

    public void setHeaderShowMode(SyledexARHeaderShowMode headerShowMode) {this.headerShowMode = headerShowMode; }

    public void setDoubleTapToFreezeEnabled(boolean enabled) { doubleTapToFreezeEnabled = enabled; }

    public boolean isDoubleTapToFreezeEnabled() { return doubleTapToFreezeEnabled; }

    public SyledexAROverlayRefresh getOverlayRefresh() { return overlayRefresh; }

    public void setOverlayRefresh(SyledexAROverlayRefresh overlayRefresh) { this.overlayRefresh = overlayRefresh; }

    /**
     * Stores whichever mode is passed in, whatever the method name suggests.
     */
    public void setARModeEnabled(SyledexARMode mode) { this.arMode = mode; }

    /**
     * Returns the mode last stored by setARModeEnabled or written to the field, or the default if
     * neither happened.
     */
    public SyledexARMode getARMode() { return this.arMode; }

    public void setHeaderTextFormat(String format) { this.headerTextFormat = format; }

    public String getHeaderTextFormat() { return this.headerTextFormat; }
}
