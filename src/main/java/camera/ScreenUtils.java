/*
 * Reads the width and height in pixels from Resources.getSystem(), the system-wide display
 * metrics, on every call.
 */
package camera;

import android.content.res.Resources;

/**
 * The screen size in pixels, from the system display metrics (no Context needed).
 */
class ScreenUtils {

    static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
