package camera;

import android.util.Size;

import com.syledex.SyledexLog;
import com.syledex.cameramanager.BKDAutoFitSurfaceView;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * Camera state shared with Camera2Controller, which does the actual camera calls.
 * cameramanager.BKDCameraManager is its newer twin.
 */
public abstract class CameraController {

    private static final String TAG = "CameraController";

    String cameraId;

    /**
     * Callbacks are held weakly, so get() may return null whenever the listener has been
     * collected.
     */
    WeakReference<SyledexPreviewFramesCallback> previewCallbackRef;
    WeakReference<CameraCallback> cameraCallbackRef;

    boolean flashAvailable;
    float maxZoom;
    Size previewSize;
    BKDAutoFitSurfaceView previewTarget;

    // Exposure: centre metering with a stored compensation (NaN until set), and the cycle.
    boolean exposureEnabled;
    float exposureCompensation = Float.NaN;
    boolean exposureCycling;

    // Flash and zoom: pending values are applied when preview starts.
    boolean pendingFlash;
    boolean flashOn;
    float pendingZoom;
    float zoomLevel;

    // 0 until continuous-picture focus is ruled out, then the AUTO focus timer period.
    int autoFocusDelay;
    Timer autoFocusTimer;

    /**
     * Resets the per-session state and stores the preview view.
     */
    public void open(BKDAutoFitSurfaceView target) {
        autoFocusDelay = 0;
        maxZoom = -1;
        flashAvailable = false;
        zoomLevel = 1;
        flashOn = false;
        this.previewTarget = target;
    }

    /**
     * Sets the preview view's aspect ratio from the selected preview size; needs open() to have
     * stored the view and previewSize to be chosen.
     */
    public void configureSize() throws SyledexException {
        SyledexLog.i(TAG, "View finder size: " + previewTarget.getWidth() + " x " + previewTarget.getHeight());
        SyledexLog.i(TAG, "Selected preview size: " + previewSize.getWidth() + " x " + previewSize.getHeight());
        previewTarget.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
    }

    public abstract void close();

    public abstract void startPreview();

    /**
     * @param isClosing if true, flash and zoom are left as they are
     */
    public abstract void stopPreview(boolean isClosing);

    public abstract boolean hasFlash();

    public abstract void setFlashEnabled(boolean flashOn);

    public abstract float getMaxZoom();

    /** centre metering plus the stored exposure compensation */
    public abstract void setExposureEnabled(boolean enabled);

    public abstract void setExposureCycling(boolean enabled);

    public abstract void setZoom(float level);

    /** cancels the auto-focus timer */
    void cancelAutoFocus() {
        if (autoFocusTimer != null) {
            autoFocusTimer.cancel();
            autoFocusTimer.purge();
        }
        autoFocusTimer = null;
    }
}
