package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import com.syledex.SyledexLog;

/**
 * Follows a focus-trigger capture and resets the trigger on the camera handler.
 */
class AutoFocusCallback extends CameraCaptureSession.CaptureCallback {
    final AutoFocusTask task;

    AutoFocusCallback(AutoFocusTask task) {
        this.task = task;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        super.onCaptureCompleted(session, request, result);
        try {
            int afState = result.get(CaptureResult.CONTROL_AF_STATE);
            // ACTIVE_SCAN means the START took effect. The trigger goes back to IDLE so later
            // requests built from the shared builder do not start a new scan each time.
            // Locked like AutoFocusTask, whose timer thread sets the same builder's trigger.
            if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                synchronized (task.controller) {
                    task.controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    task.controller.captureSession.capture(task.controller.requestBuilder.build(), null, task.controller.cameraHandler);
                }
            }
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
            SyledexLog.d(Camera2Controller.TAG, "CONTROL_AF_TRIGGER_IDLE is not set: " + ex.getMessage());
        }
    }
}
