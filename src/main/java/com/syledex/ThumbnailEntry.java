/*
 * Pairs a text string with a bitmap in public, mutable fields set by the constructor.
 */
package com.syledex;

import android.graphics.Bitmap;

public class ThumbnailEntry {
    public String textualData;
    public Bitmap thumbnail;
    public ThumbnailEntry(String textualData, Bitmap thumbnail) {
        this.textualData = textualData;
        this.thumbnail = thumbnail;
    }
}
