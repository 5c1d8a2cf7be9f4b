package com.syledex;

import android.util.SparseArray;

/**
 * Per-level camera and decode-throttle parameters for Syledex power saving.
 *
 * <p>Each level bundles three values:
 * <ul>
 *   <li>{@link #cameraFps} — requested camera frame rate.</li>
 *   <li>{@link #budgetMsPerSec} — milliseconds per second available to the decoder.</li>
 *   <li>{@link #fullEveryNAttempts} — interval of decode attempts that use the full pipeline.</li>
 * </ul>
 */
public final class PowerLevelConfig {

    public final int cameraFps;
    public final int budgetMsPerSec;
    public final int fullEveryNAttempts;

    public PowerLevelConfig(int cameraFps, int budgetMsPerSec, int fullEveryNAttempts) {
        this.cameraFps = cameraFps;
        this.budgetMsPerSec = budgetMsPerSec;
        this.fullEveryNAttempts = fullEveryNAttempts;
    }

    /**
     * Filled once in the static block below and only read after that.
     */
    private static final SparseArray<PowerLevelConfig> levels = new SparseArray<>();

    static {
        // Level 0 is the fallback for unknown levels, and its budget is the only negative one.
        // Example: level 3 asks for 15 fps, 300 ms of decoding per second, and the full pipeline
        // every 3rd attempt.
        levels.put(0, new PowerLevelConfig(30, -1, 1));
        levels.put(1, new PowerLevelConfig(30, 700, 1));
        levels.put(2, new PowerLevelConfig(30, 500, 2));
        levels.put(3, new PowerLevelConfig(15, 300, 3));
        levels.put(4, new PowerLevelConfig(15, 180, 3));
    }

    /**
     * Returns the config for the given level. Unknown levels fall back to level 0.
     */
    public static PowerLevelConfig forLevel(int level) {
        PowerLevelConfig cfg = levels.get(level);
        // An unknown level, such as 7 or -1, returns the level 0 entry.
        return cfg != null ? cfg : levels.get(0);
    }
}
