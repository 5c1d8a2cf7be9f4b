package com.syledex.cameramanager;

import android.util.Size;
import android.view.Display;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexResolution;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * Holds the camera state shared by the Camera1 and Camera2 implementations. Subclasses do the
 * actual camera calls.
 */
public abstract class BKDCameraManager {

    private static final String TAG = "BKDCameraManager";

    /**
     * The rotation that turns a frame from a sensor of the given orientation upright on the
     * display (the front camera's mirror undone), as the preview-frames callback gets it.
     */
    static int rotationToDisplay(Display display, int sensorOrientation, boolean frontFacing) {
        int degrees = display != null ? display.getRotation() * 90 : 0;
        return frontFacing ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
    }
    final int defaultFps = 30;
    protected int requestedFps = 30;

    /**
     * Callbacks are held weakly, so get() may return null whenever the listener has been
     * collected.
     */
    WeakReference<CameraCallback> cameraCallbackRef;
    WeakReference<SyledexPreviewFramesCallback> previewCallbackRef;

    SyledexResolution cameraResolution = SyledexResolution.HD;
    Size previewSize;
    final int minPreviewSize = 1500;
    final int maxPreviewSize = 2500;
    final int maxRetries = 6;

    // Flash state control
    boolean initialFlash;
    boolean flashSupported;

    // Zoom control
    float initialZoom;
    float currentZoom;
    boolean centerFocus = false;
    int dynamicExposure = 0;

    BKDAutoFitSurfaceView surfaceView;
    float maxZoom;
    boolean torchEnabled;
    boolean stabilized = false;

    // Currently selected camera position
    SyledexCameraPosition cameraPosition = SyledexCameraPosition.BACK;

    int focusTimerPeriod;

    Timer autoFocusTimer;

    /**
     * Starts as NaN. Test it with Float.isNaN, because NaN never equals itself.
     */
    float cachedExposureValue = Float.NaN;

    String cameraId;

    public void setRequestedFps(int fps) {
        // Zero or negative requests fall back to 30 fps. The value is only stored here, and
        // applying it is left to the subclass.
        if (fps <= 0) fps = 30;
        this.requestedFps = fps;
        SyledexLog.i(TAG, "Requested camera FPS=" + requestedFps + " (apply in camera impl)");
    }

    public int getRequestedFps() {
        return requestedFps;
    }

    /**
     * Unified camera opening; resets the camera state and stores the preview view.
     * @param surfaceView view that shows the camera preview
     */
    public void openCamera(BKDAutoFitSurfaceView surfaceView) {
        // openCamera and getCameraParams reset the same per-session fields, so keep the two in
        // step when adding state.
        focusTimerPeriod = 0;
        maxZoom = -1;
        flashSupported = false;
        currentZoom = 1;
        torchEnabled = false;
        this.surfaceView = surfaceView;
    }

    public void getCameraParams() {
        focusTimerPeriod = 0;
        maxZoom = -1;
        flashSupported = false;
        currentZoom = 1;
        torchEnabled = false;
    }

    /** unified camera closing.
     *  stops preview and closes camera*/
    public abstract void closeCamera();

    /** unified camera starting preview */
    public abstract void startCameraPreview();

    /**
     * unified camera stopping preview
     * stops preview
     * @param fullStop if true - cancels timer threads
     */
    public abstract void stopCameraPreview(boolean fullStop);

    /**
     * Sets whether auto-focus uses the center region of the image.
     *
     * @param centerAutoFocus true to focus on the center region
     */
    public abstract void setAutoFocusCenter(boolean centerAutoFocus);

    /**
     * Exposure time from 0 (normal),  up to 1 (short exposure for good quality and fast system response), down to -1 (longer exposure in case of low light)
     * @param value
     */
    public abstract void setDynamicExposure(int value);

    /** unified camera setting video stabilization if supported */
    public abstract void setVideoStabilization(boolean enable);

    /** unified camera setting front or back */
    public abstract void setCamera(SyledexCameraPosition syledexCameraPosition);

    /** returns the current camera position */
    public abstract int getCurrentCameraPosition();

    /**
     * unified camera setting preview size
     * sets the SurfaceView aspect ratio from the selected preview size
     * @throws SyledexException
     */
    void applyPreviewSize() throws SyledexException {
        // Requires openCamera to have set surfaceView and previewSize to be chosen. Otherwise this
        // throws a NullPointerException.
        SyledexLog.i(TAG, "View finder size: " + this.surfaceView.getWidth() + " x " + this.surfaceView.getHeight());
        SyledexLog.i(TAG, "Selected preview size: " + previewSize.getWidth() + " x " + previewSize.getHeight());

        // Needed to keep correct aspect ratio / full screened, centered camera view (Preview size vs. Surface view size)
        surfaceView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
    }

    /** flash is available or not*/
    public abstract boolean isFlashAvailable();

    /**set flash state: true for enable and false for disable */
    public abstract void setFlashState(boolean enableFlash);

    /** returns max camera zoom*/
    public abstract float getMaxCameraZoom();

    /** sets camera zoom */
    public abstract void setCameraZoom(float zoomPercent);

    /** call camera focusing - both for camera1 and camera2 */
    public abstract void startCameraFocusing();

    /** cancels the auto-focus timer */
    void cancelAutoFocusTimer() {
        if (autoFocusTimer != null) {
            autoFocusTimer.cancel();
            // purge removes the cancelled tasks from the timer queue. The field is nulled either
            // way, so repeated calls are harmless.
            autoFocusTimer.purge();
        }
        this.autoFocusTimer = null;
    }

    public void updateCameraOrientation() {
        // Only the legacy manager has a display-orientation update. For other implementations this
        // does nothing.
        if (this instanceof LegacyCameraManager) {
            ((LegacyCameraManager) this).updateDisplayOrientation();
        }
    }

    public SyledexResolution getCameraResolution() {
        return cameraResolution;
    }

    /**
     * unified camera setting resolution; when updatePreview is true it calls:
     *      applyPreviewSize(); -> set SurfaceView aspect ratio regarding resolution selected
     *      onCameraReady(); -> for the legacy camera only
     *
     * @param syledexResolution
     * @param updatePreview
     */
    public void setCameraResolution(SyledexResolution syledexResolution, boolean updatePreview) {
        cameraResolution = syledexResolution;

        if (updatePreview) {
            // The view ratio is applied before onCameraReady, so the callback already sees the new
            // aspect ratio.
            applyPreviewSize();

            CameraCallback callback;
            // For the legacy camera, cameraCallbackRef must be non-null here. A cleared reference
            // just skips the callback.
            if (this instanceof LegacyCameraManager && ((callback = cameraCallbackRef.get()) != null)) {
                callback.onCameraReady();
            }
        }
    }

    /** gets private variable returning current zoom percent. */
    public float getCurrentZoomState() {
        return currentZoom;
    }

    /** sets initial zoom. */
    public void setInitialZoom(float initialZoom) {
        this.initialZoom = initialZoom;
    }

    /** sets initial flash. */
    public void setInitialFlash(boolean initialFlash) {
        this.initialFlash = initialFlash;
    }

    /** Sets camera callback */
    public void setCameraCallback(CameraCallback cameraCallback) {
        // Replaces any earlier callback. The caller must keep its own strong reference, or the
        // callback may be collected.
        this.cameraCallbackRef = new WeakReference<>(cameraCallback);
    }
}
