package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;

import com.syledex.SyledexLog;

import java.util.TimerTask;

/**
 * One periodic focus trigger for AUTO focus mode.
 */
class AutoFocusTask extends TimerTask {
    final Camera2Controller controller;

    AutoFocusTask(Camera2Controller controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Once preview stops, the session goes away or the mode is no longer AUTO, the task hands
        // over to cancelAutoFocus instead of triggering.
        if (controller.requestBuilder != null && controller.captureSession != null && controller.previewRunning
                && controller.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO) {
            try {
                // START is written into the shared builder; AutoFocusCallback sets it back to
                // IDLE.
                // The callback runs on the camera thread, so both set and build under the
                // controller's lock.
                synchronized (controller) {
                    controller.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    controller.captureSession.capture(controller.requestBuilder.build(), new AutoFocusCallback(this), controller.cameraHandler);
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                SyledexLog.d(Camera2Controller.TAG, "Focusing is not started: " + ex.getMessage());
            }
        }
        else {
            controller.cancelAutoFocus();
        }
    }
}
