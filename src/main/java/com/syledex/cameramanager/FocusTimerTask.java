/*
 * Runs periodically on a Timer and starts an auto-focus scan for a Camera2Manager in AUTO focus
 * mode. Each run checks that the builder and session exist, preview is running and AF mode is
 * AUTO. If any check fails, it calls cancelAutoFocusTimer and returns. Otherwise it sets
 * AF_TRIGGER_START on the shared builder and sends a single capture whose FocusCaptureCallback may
 * reset the trigger.
 */
package com.syledex.cameramanager;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import com.syledex.SyledexLog;

import java.util.TimerTask;

class FocusTimerTask extends TimerTask {
    final Camera2Manager manager;

    FocusTimerTask(Camera2Manager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.requestBuilder == null || this.manager.captureSession == null || !this.manager.previewRunning
                || (Integer) this.manager.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO) {
            this.manager.cancelAutoFocusTimer();
            return;
        }
        try {
            this.manager.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // This runs on the Timer's own thread, while the capture result is delivered on
            // cameraHandler, the camera thread.
            this.manager.captureSession.capture(this.manager.requestBuilder.build(), new FocusCaptureCallback(this), this.manager.cameraHandler);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(Camera2Manager.TAG, "Focusing is not started: " + e.getMessage());
        }
    }
}
