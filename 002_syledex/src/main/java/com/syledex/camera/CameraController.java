package com.syledex.camera;

import android.util.Log;
import android.util.Size;

import com.syledex.SyledexConfig;
import com.syledex.enums.SyledexResolution;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * Shared state for camera backends. Callbacks are held weakly, so the controller does not keep its
 * listeners alive and must null-check each get().
 */
public abstract class CameraController {
    private final static String TAG = "b";

    Size previewSize;

    WeakReference<SyledexPreviewFramesCallback> previewFramesCallback;
    WeakReference<CameraCallback> cameraCallback;

    int frameCounter;
    Timer timer;
    String cameraId;
    AspectRatioSurfaceView viewFinder;

    float zoom;
    float focusDistance;
    float brightness;
    boolean autoFocus;
    boolean flashEnabled;
    boolean running;
    SyledexResolution resolution = SyledexResolution.NORMAL;

    /**
     * Resets the per-session values every time a view finder is attached, including running =
     * false.
     */
    public void attachViewFinder(final AspectRatioSurfaceView viewFinder) {
        frameCounter = 0;
        focusDistance = -1;
        autoFocus = false;
        zoom = 1f;
        running = false;
        this.viewFinder = viewFinder;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void setTorch(boolean status);

    /**
     * Requires previewSize and viewFinder to be set. Passing the preview ratio to the view makes
     * it re-measure.
     */
    void updateViewFinderSize() {
        if (SyledexConfig.LogsEnabled) {
            Log.i(TAG, "View finder size: " + viewFinder.getWidth() + " x " + viewFinder.getHeight());
            Log.i(TAG, "Selected preview size: " + previewSize.getWidth() + " x " + previewSize.getHeight());
        }
        viewFinder.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
    }

    public abstract boolean isRunning();

    public abstract void setAutoFocus(boolean status);

    public abstract float getFocusDistance();

    public abstract void setZoom(float zoom);

    /**
     * With no timer it only clears the field, so repeated calls do nothing more.
     */
    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
    }

    /**
     * Only Camera1Controller restarts; for other backends this is a no-op.
     */
    public void restartCamera() {
        if (this instanceof Camera1Controller) {
            ((Camera1Controller) this).restart();
        }
    }

    public SyledexResolution getResolution() {
        return resolution;
    }

    /**
     * Before initialization this only stores the value. Afterwards it resizes the view finder, and
     * Camera1 also re-signals readiness if its listener still exists.
     */
    public void setResolution(SyledexResolution resolution, boolean isInitialized) {
        this.resolution = resolution;

        if (isInitialized) {
            updateViewFinderSize();
            if (this instanceof Camera1Controller) {
                CameraCallback cameraCallback = this.cameraCallback.get();
                if (cameraCallback != null) {
                    cameraCallback.onCameraReady();
                }
            }
        }
    }

    public float getZoom() {
        return zoom;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }
}
