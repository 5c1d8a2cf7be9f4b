/*
 * Keeps the active power-level configuration along with a pending-frame queue and counters;
 * setLevel replaces the configuration and then clears that state through reset.
 */
package com.syledex;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

final class PowerSaver {

    /**
     * Level 0's configuration applies until setLevel is first called.
     */
    private PowerLevelConfig config = PowerLevelConfig.forLevel(0);
    private final Deque<Object> pendingFrames = new ArrayDeque<>();
    private int attemptCount = 0;

    private long windowStartMs = 0;
    private int frameCount = 0;

    void setLevel(int level) {
        this.config = PowerLevelConfig.forLevel(level);
        // Resetting after the swap discards counters and queued frames left over from the previous
        // level.
        reset();

        Log.d(TAG, "setLevel level=" + level +
                " fps=" + config.cameraFps +
                " budgetMsPerSec=" + config.budgetMsPerSec +
                " fullEvery=" + config.fullEveryNAttempts);
    }

    PowerLevelConfig getConfig() {
        return config;
    }

    void reset() {
        pendingFrames.clear();
        attemptCount = 0;
        windowStartMs = 0;
        frameCount = 0;
    }

    private static final String TAG = "PowerSaving";
}
