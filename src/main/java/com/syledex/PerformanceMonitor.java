/*
 * Measures camera and scanning rates and reports them to a callback once per second. countFrame
 * and countResult increment counters under the object's lock. One timer divides the counters by
 * the seconds since the last reset and calls performanceReceived. A second timer zeroes the
 * counters and restarts the clock every 2050 ms, so each report covers at most about two seconds.
 * Both timers start in the constructor and run until stop.
 */
package com.syledex;

import com.syledex.interfaces.SyledexPerformanceCallback;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PerformanceMonitor {

    private Timer reportTimer;
    private Timer resetTimer;

    private SyledexPerformanceCallback callback;

    private Date startTime;
    private int frameCount;
    private int resultCount;

    public PerformanceMonitor(SoftReference<SyledexPerformanceCallback> reference) {
        // The callback is taken out of the reference once and then held strongly. With a null
        // callback, counts are kept but nothing is reported.
        this.callback = reference.get();
        this.startTime = new Date();
        this.frameCount = 0;
        this.resultCount = 0;
        startTimers();
    }

    private void startTimers() {
        reportTimer = new Timer();
        reportTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Example: 45 frames counted 1.5 s after a reset give 30 frames per second.
                final float cameraFps = frameCount / elapsedSeconds();
                final float scanFps = resultCount / elapsedSeconds();

                if (callback != null) {
                    callback.performanceReceived(cameraFps, scanFps);
                }
            }
        }, 0, 1000);

        resetTimer = new Timer();
        resetTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Locked like countFrame and countResult, which run on another thread.
                synchronized (PerformanceMonitor.this) {
                    startTime = new Date();
                    frameCount = 0;
                    resultCount = 0;
                }
            }
        }, 0, 2050);
    }

    private float elapsedSeconds() {
        long time = new Date().getTime() - this.startTime.getTime();
        return time / 1000f;
    }

    public synchronized void countFrame() {
        this.frameCount++;
    }

    public synchronized void countResult() {
        this.resultCount++;
    }

    public void stop() {
        if (this.reportTimer != null) {
            this.reportTimer.cancel();
            this.reportTimer.purge();
        }

        if (this.resetTimer != null) {
            this.resetTimer.cancel();
            this.resetTimer.purge();
        }

        this.reportTimer = null;
        this.resetTimer = null;
    }
}
