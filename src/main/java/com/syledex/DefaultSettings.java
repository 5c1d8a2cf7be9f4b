/*
 * Package defaults: normal scan resolution and a semi-transparent black overlay colour.
 */
package com.syledex;

import android.graphics.Color;

import com.syledex.enums.SyledexResolution;

/*package*/
class DefaultSettings {
    final static SyledexResolution resolution = SyledexResolution.NORMAL;
    final static int overlayColor = Color.argb(102, 0, 0, 0);
}
