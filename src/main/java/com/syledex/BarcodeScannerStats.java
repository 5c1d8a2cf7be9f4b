/*
 * Counts frames and decodes and reports their per-second rates to a performance callback. Callers
 * bump the counters with incrementFPS and incrementDPS. One timer reports each count divided by
 * the seconds since windowStart every second, while a second timer resets the window and both
 * counters every 2050 ms, so each rate covers at most about two seconds of counts.
 * invalidateTimers stops both timers.
 */
package com.syledex;

import com.syledex.interfaces.SyledexPerformanceCallback;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BarcodeScannerStats {
    private SyledexPerformanceCallback performanceCallback;

    private volatile Date windowStart;
    private volatile int fpsCount;
    private volatile int dpsCount;
    private Timer fpsTimer;
    private Timer resetTimer;

    public BarcodeScannerStats(SoftReference<SyledexPerformanceCallback> performanceCallback){
        // The soft reference is read once here, so a callback already cleared at construction
        // stays null and no reports are sent.
        this.performanceCallback = performanceCallback.get();
        this.windowStart = new Date();
        this.fpsCount = 0;
        this.dpsCount = 0;

        startTimers();
    }

    private void startTimers() {
        fpsTimer = new Timer();
        fpsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // When no time has passed since the reset there is nothing to average over, and
                // float division would give NaN or Infinity, so no report is made.
                float elapsed = elapsedSeconds();
                if (elapsed == 0) return;
                // Example: 45 frames counted 1.5 s after the last reset gives 30 FPS.
                float calculatedFPS = fpsCount / elapsed;
                float calculatedDPS = dpsCount / elapsed;

                if(performanceCallback != null)
                    performanceCallback.performanceReceived(calculatedFPS, calculatedDPS);
            }
        }, 0, 1000);

        resetTimer = new Timer();
        resetTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Locks the same monitor as the increment methods, so a reset cannot interleave
                // with an increment.
                synchronized (BarcodeScannerStats.this) {
                    windowStart = new Date();
                    fpsCount = 0;
                    dpsCount = 0;
                }
            }
        }, 0, 2050);
    }

    private float elapsedSeconds() {
        // Milliseconds since the window began, converted to seconds; 1500 ms gives 1.5.
        return (new Date().getTime() - windowStart.getTime()) / 1000f;
    }

    public synchronized void incrementFPS()  {
        fpsCount = fpsCount + 1;
    }

    public synchronized void incrementDPS() {
        dpsCount = dpsCount + 1;
    }

    /**
     * Cancels and purges both timers, so no new reports or resets are scheduled, and nothing here
     * restarts them.
     */
    public void invalidateTimers() {
        if (fpsTimer != null) {
            fpsTimer.cancel();
            fpsTimer.purge();
        }
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer.purge();
        }

        fpsTimer = null;
        resetTimer = null;
    }
}
