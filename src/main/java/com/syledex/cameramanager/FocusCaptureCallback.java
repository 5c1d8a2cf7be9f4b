/*
 * Watches the result of each auto-focus trigger capture sent by FocusTimerTask. When the AF state
 * reports an active scan, it sets the shared builder's AF trigger back to IDLE and sends one
 * capture on the camera handler. Later requests built from that builder then carry IDLE instead of
 * START. Errors are only logged.
 */
package com.syledex.cameramanager;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.syledex.SyledexLog;

/**
 * Reaches the manager's package-private builder, session and handler through the task it was
 * created for.
 */
class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback {
    final FocusTimerTask timerTask;

    FocusCaptureCallback(FocusTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                   TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);
        try {
            // Integer.valueOf(...).equals copes with a null AF state, which simply fails the
            // check.
            if (Integer.valueOf(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN).equals(result.get(CaptureResult.CONTROL_AF_STATE))) {
                this.timerTask.manager.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                this.timerTask.manager.captureSession.capture(this.timerTask.manager.requestBuilder.build(), null, this.timerTask.manager.cameraHandler);
            }
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
            SyledexLog.d(Camera2Manager.TAG, "CONTROL_AF_TRIGGER_IDLE is not set: " + e.getMessage());
        }
    }
}
