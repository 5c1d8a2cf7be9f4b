/*
 * Forwards debug, info and error messages to android.util.Log, checking SyledexConfig.LogsEnabled
 * on each call, so changing the flag takes effect at once.
 */
package com.syledex;

import android.util.Log;

/**
 * The SDK's logging: writes to logcat only while SyledexConfig.LogsEnabled is set.
 */
public class SyledexLog {

    public static void d(String tag, String message) {
        if (SyledexConfig.LogsEnabled) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (SyledexConfig.LogsEnabled) Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        if (SyledexConfig.LogsEnabled) Log.e(tag, message);
    }
}
