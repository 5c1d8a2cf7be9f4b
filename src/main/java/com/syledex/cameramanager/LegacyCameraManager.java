/*
 * openCamera posts openCameraDevice to a private camera thread, which finds and opens a Camera1
 * device and sets its parameters. openCameraDevice then posts attachPreview to the main thread,
 * which binds the view, starts frame delivery and reports onCameraReady. Each open carries an
 * openRequest token; closeCamera and any later open bump it, so a stale open releases its camera
 * and reports nothing. The volatile fields bridge the two threads: previewRunning, frameRotation
 * and previewSize decide whether frames on the camera thread reach the preview-frames callback.
 * startCameraPreview and stopCameraPreview also start and stop the exposure cycle and the
 * auto-focus timer.
 */
package com.syledex.cameramanager;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera1 (android.hardware.Camera) implementation, used when the legacy camera is forced or no
 * Camera2 camera of level LIMITED, FULL or LEVEL_3 is listed. The camera is opened on its own
 * HandlerThread, so NV21 preview frames arrive there; everything else runs on the main thread.
 */
@SuppressWarnings("deprecation")
class LegacyCameraManager extends BKDCameraManager {
    /**
     * Used as the log tag and as the name of the auto-focus Timer thread.
     */
    static final String TAG = "LegacyCameraManager";

    /**
     * The pause between Camera.open attempts, so maxRetries attempts wait at most about maxRetries
     * * 100 ms.
     */
    private static final long RETRY_DELAY_MS = 100;
    private static final long AUTO_FOCUS_PERIOD_MS = 2500;

    /**
     * The exposure cycle of Camera2Manager: these steps scaled by the dynamic exposure value / 2,
     * one every exposureStepDelayMs while preview runs.
     */
    final int[] baseExposureSteps = new int[]{0, 2, 0, -2};
    private final long exposureStepDelayMs = 1000L;

    /**
     * Set only in attachPreview on the main thread and cleared in closeCamera; null means no
     * camera is open, and most setters then only store their value.
     */
    Camera camera;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Bumped by openCamera and closeCamera: an open that finishes after a newer call is dropped.
     */
    private volatile int openRequest = 0;
    /**
     * Volatile because onPreviewFrame reads it on the camera thread; frames are dropped while it
     * is false.
     */
    private volatile boolean previewRunning;
    /**
     * Reset by each openCamera, so onCameraOpened fires once per open.
     */
    private volatile boolean cameraOpenNotified;
    /**
     * Written on the main thread in updateDisplayOrientation and read with each frame on the
     * camera thread.
     */
    private volatile int frameRotation;

    private int lensFacing = -1;
    private int sensorOrientation;
    private boolean frontFacing;

    private boolean flashSupported;
    private boolean torchEnabled;
    /**
     * Stays 1 until readParams has seen a camera that supports zoom.
     */
    private float maxZoom = 1f;
    private boolean centerFocus;
    /**
     * 0 turns the exposure cycle off; exposureIndex is the position reached in baseExposureSteps.
     */
    private int dynamicExposure;
    private int exposureIndex;

    /**
     * The callbacks are held weakly, so every use checks get() for null first.
     */
    LegacyCameraManager(String cameraId, WeakReference<SyledexPreviewFramesCallback> previewCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        this.cameraId = cameraId;
        this.previewCallbackRef = previewCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    @Override
    public void openCamera(BKDAutoFitSurfaceView surfaceView) {
        super.openCamera(surfaceView);
        cameraOpenNotified = false;
        // The token ties this asynchronous open to this call; a later openCamera or closeCamera
        // changes openRequest, which makes attachPreview release the camera and keeps
        // reportFailure silent.
        final int request = ++openRequest;
        // Any position other than FRONT asks for the back camera.
        final int facing = cameraPosition == SyledexCameraPosition.FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The thread is created only when none exists and is reused until closeCamera stops it.
        startCameraThread();
        cameraHandler.post(() -> openCameraDevice(request, facing));
    }

    /**
     * Runs on the camera thread: picks the first camera facing the wanted way (else keeps
     * cameraId), opens it with up to maxRetries attempts and sets its parameters. The preview
     * display is attached on the main thread.
     */
    private void openCameraDevice(int request, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The fallback index, used when no camera faces the wanted way, so cameraId must hold a
        // decimal Camera1 index.
        int id = Integer.parseInt(cameraId);
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        // A matched id is always below count; only the fallback can fail here. For example,
        // cameraId "3" with two cameras and no match gives 3 >= 2, and a failure is reported.
        if (id >= count) {
            reportFailure(request, "No camera available");
            return;
        }
        // Read again because the loop leaves info holding the last camera it inspected, which
        // without a match is not id.
        Camera.getCameraInfo(id, info);

        Camera opened = null;
        String error = null;
        // Stops at the first success; error keeps the message of the last failed attempt.
        for (int attempt = 0; attempt < maxRetries && opened == null; attempt++) {
            try {
                opened = Camera.open(id);
            } catch (RuntimeException e) {
                // The camera may still be held by a previous session that is closing.
                error = e.getMessage();
                SystemClock.sleep(RETRY_DELAY_MS);
            }
        }
        if (opened == null) {
            reportFailure(request, "Camera is not opened: " + error);
            return;
        }
        try {
            Camera.Parameters params = opened.getParameters();
            // Stored in the shared previewSize, which onPreviewFrame reads for the frame's
            // dimensions.
            previewSize = choosePreviewSize(params);
            params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            params.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous-picture is preferred, AUTO comes next, and otherwise the driver's mode
            // stays; startCameraFocusing runs its timer only in AUTO mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            applyFpsRange(params);
            applyCenterAreas(params);
            if (params.isVideoStabilizationSupported()) {
                params.setVideoStabilization(stabilized);
            }
            opened.setParameters(params);
            // Reads flash and zoom from the parameters object that was just applied.
            readParams(params);
        } catch (RuntimeException e) {
            // Released before reporting, so the device is not left open with no owner.
            opened.release();
            reportFailure(request, "Camera parameters are not set: " + e.getMessage());
            return;
        }
        // Records the index actually opened, so the next open falls back to this camera.
        cameraId = String.valueOf(id);
        final Camera c = opened;
        final boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        final int orientation = info.orientation;
        // Passes the values as arguments, so the camera thread never writes the fields the main
        // thread reads.
        mainHandler.post(() -> attachPreview(request, c, front, orientation));
    }

    /**
     * Main thread: shows the preview in the view, sets its orientation and the frame callback,
     * then reports onCameraReady.
     */
    private void attachPreview(int request, Camera opened, boolean front, int orientation) {
        // closeCamera clears surfaceView and bumps openRequest, so either check catches an open
        // that finished after a close.
        if (request != openRequest || surfaceView == null) {
            opened.release();
            return;
        }
        camera = opened;
        frontFacing = front;
        sensorOrientation = orientation;
        lensFacing = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            // Calls the base version, because the override here would query the camera and choose
            // the size again, which openCameraDevice has already done.
            super.applyPreviewSize();
            camera.setPreviewDisplay(surfaceView.getHolder());
            // Sets frameRotation before the frame callback is registered, so the first frame
            // already carries it.
            updateDisplayOrientation();
            // Frames arrive on the thread that opened the camera, i.e. the camera thread.
            camera.setPreviewCallback(this::onPreviewFrame);
        } catch (IOException | RuntimeException e) {
            closeCamera();
            // closeCamera has just bumped openRequest, so the new value is passed; the original
            // request would no longer pass the token check and the failure would go unreported.
            reportFailure(openRequest, "Preview is not set: " + e.getMessage());
            return;
        }
        // Runs on the main thread; onCameraOpened follows later, with the first frame.
        CameraCallback cb = cameraCallbackRef.get();
        if (cb != null) {
            cb.onCameraReady();
        }
    }

    private void reportFailure(int request, String message) {
        // A failure of an open that a newer open or close replaced is not reported.
        if (request != openRequest) return;
        SyledexLog.e(TAG, message);
        CameraCallback cb = cameraCallbackRef.get();
        if (cb != null) {
            cb.onCameraFailedToOpen(message);
        }
    }

    /**
     * Runs on the camera thread for each preview frame.
     */
    private void onPreviewFrame(byte[] data, Camera cam) {
        // Fired once per open, on the first frame, and posted to the main thread.
        if (!cameraOpenNotified) {
            cameraOpenNotified = true;
            CameraCallback cbOpen = cameraCallbackRef.get();
            if (cbOpen != null) {
                mainHandler.post(cbOpen::onCameraOpened);
            }
        }
        // Copied once, so the width and height passed with a frame come from the same Size even if
        // applyPreviewSize replaces it on the main thread.
        Size size = previewSize;
        if (previewRunning && data != null && size != null) {
            SyledexPreviewFramesCallback cb = previewCallbackRef.get();
            if (cb != null) {
                cb.previewFrameReceived(data, size.getWidth(), size.getHeight(), frameRotation, null);
            }
        }
    }

    /** The largest supported preview size within cameraResolution (SurfaceSizeChooser's rule). */
    private Size choosePreviewSize(Camera.Parameters params) {
        List<Size> sizes = new ArrayList<>();
        // Converted to android.util.Size, the type SurfaceSizeChooser takes.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            sizes.add(new Size(size.width, size.height));
        }
        return SurfaceSizeChooser.chooseWithinBound(sizes, new SurfaceSizeChooser.SizeBound(cameraResolution.getWidth(), cameraResolution.getHeight()));
    }

    /** Reads flash (torch) support and the maximum zoom factor. */
    private void readParams(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        flashSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        // getZoomRatios lists ratios in hundredths with the largest at index getMaxZoom, so an
        // entry of 400 gives a factor of 4.0.
        maxZoom = params.isZoomSupported() ? params.getZoomRatios().get(params.getMaxZoom()) / 100f : 1f;
    }

    /**
     * Refreshes flash support and maximum zoom from the open camera; without one the values of the
     * last open stay.
     */
    @Override
    public void getCameraParams() {
        if (camera != null) {
            try {
                readParams(camera.getParameters());
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Camera parameters are not read: " + e.getMessage());
            }
        }
    }

    @Override
    public void closeCamera() {
        // Bumped first, so an open still in flight is dropped; stopCameraPreview(true) leaves
        // torch and zoom as they are.
        openRequest++;
        stopCameraPreview(true);
        if (camera != null) {
            try {
                // The callback is removed before release, so no frame arrives for a released
                // camera.
                camera.setPreviewCallback(null);
                camera.release();
            } catch (RuntimeException e) {
                SyledexLog.e(TAG, "Camera is not released: " + e.getMessage());
            }
        }
        camera = null;
        surfaceView = null;
        // The next openCamera starts a fresh thread.
        stopCameraThread();
    }

    @Override
    public void startCameraPreview() {
        if (camera == null) return;
        // Restores the initial torch and zoom that a non-full stop reset, only where they differ
        // from the current state.
        if (initialFlash != torchEnabled)
            setFlashState(initialFlash);
        if (initialZoom != currentZoom)
            setCameraZoom(initialZoom);
        try {
            camera.startPreview();
            // Set only after startPreview returns, so it stays false if the start throws;
            // startCameraFocusing needs it to be true.
            previewRunning = true;
            startCameraFocusing();
            if (dynamicExposure != 0) {
                exposureIndex = 0;
                // Removing before posting keeps a repeated start from running two cycles, and the
                // cycle restarts from step 0.
                mainHandler.removeCallbacks(exposureStep);
                mainHandler.postDelayed(exposureStep, exposureStepDelayMs);
            }
        } catch (RuntimeException e) {
            SyledexLog.e(TAG, "Preview is not started: " + e.getMessage());
        }
    }

    /**
     * @param fullStop if true, torch and zoom are left as they are (the camera is closing)
     */
    @Override
    public void stopCameraPreview(boolean fullStop) {
        if (camera != null) {
            // Cleared before stopPreview, so frames that arrive during the stop are dropped.
            previewRunning = false;
            cancelAutoFocusTimer();
            mainHandler.removeCallbacks(exposureStep);
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                SyledexLog.e(TAG, "Preview is not stopped: " + e.getMessage());
            }
            // A non-full stop turns the torch off and resets zoom to 1; the next
            // startCameraPreview restores them from initialFlash and initialZoom.
            if (!fullStop) {
                if (torchEnabled) {
                    setFlashState(false);
                }
                if (currentZoom != 1f) {
                    setCameraZoom(1f);
                }
            }
        }
    }

    /**
     * Focus and metering on a centre square of 10 % of the frame (as Camera2Manager's region),
     * or the camera's own choice.
     */
    @Override
    public void setAutoFocusCenter(boolean centerAutoFocus) {
        centerFocus = centerAutoFocus;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                applyCenterAreas(params);
                camera.setParameters(params);
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Focus areas can't be changed: " + e.getMessage());
            }
        }
    }

    private void applyCenterAreas(Camera.Parameters params) {
        // Camera1 areas run from -1000 to 1000 on both axes.
        List<Camera.Area> areas = centerFocus
                ? Collections.singletonList(new Camera.Area(new Rect(-100, -100, 100, 100), 1000))
                : null;
        // Devices that support no areas are left alone; a null list asks the driver to choose for
        // itself.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
    }

    /**
     * Stored; the exposure cycle runs from the next startCameraPreview when it is not 0.
     */
    @Override
    public void setDynamicExposure(int value) {
        dynamicExposure = value;
    }

    private final Runnable exposureStep = new Runnable() {
        @Override
        public void run() {
            // Ends the cycle without reposting once the camera is closed or the preview has
            // stopped.
            if (camera == null || !previewRunning) return;
            try {
                Camera.Parameters params = camera.getParameters();
                // The step is truncated toward zero and clamped to the device's range. For
                // example, dynamicExposure 3 turns the steps into 0, 3, 0, -3, which a range of ±2
                // clamps to 0, 2, 0, -2.
                int step = (int) (baseExposureSteps[exposureIndex] * (dynamicExposure / 2.0f));
                step = Math.max(params.getMinExposureCompensation(), Math.min(params.getMaxExposureCompensation(), step));
                params.setExposureCompensation(step);
                camera.setParameters(params);
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Exposure compensation can't be changed: " + e.getMessage());
            }
            // The index advances even when setting the exposure failed, so the cycle keeps its
            // four-second rhythm.
            exposureIndex = (exposureIndex + 1) % baseExposureSteps.length;
            mainHandler.postDelayed(this, exposureStepDelayMs);
        }
    };

    @Override
    public void setVideoStabilization(boolean enable) {
        // Stored for the next open and applied now only if the open camera supports it.
        stabilized = enable;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                if (params.isVideoStabilizationSupported()) {
                    params.setVideoStabilization(enable);
                    camera.setParameters(params);
                }
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Video stabilization is not set: " + e.getMessage());
            }
        }
    }

    /**
     * Used by the next openCamera call to pick the camera.
     */
    @Override
    public void setCamera(SyledexCameraPosition syledexCameraPosition) {
        this.cameraPosition = syledexCameraPosition;
    }

    /**
     * The open camera's facing as CameraCharacteristics.LENS_FACING_FRONT or LENS_FACING_BACK
     * (Camera1 numbers them the other way round); -1 before the first open.
     */
    @Override
    public int getCurrentCameraPosition() {
        return lensFacing;
    }

    /**
     * Re-selects the preview size for the current cameraResolution and applies it; the preview is
     * stopped for the change if it runs.
     */
    @Override
    void applyPreviewSize() throws SyledexException {
        if (camera == null) {
            throw new SyledexException("Camera is not open");
        }
        try {
            if (previewRunning) camera.stopPreview();
            Camera.Parameters params = camera.getParameters();
            previewSize = choosePreviewSize(params);
            params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            camera.setParameters(params);
            if (previewRunning) camera.startPreview();
        } catch (RuntimeException e) {
            throw new SyledexException("Preview size is not set: " + e.getMessage(), e);
        }
        super.applyPreviewSize();
    }

    @Override
    public boolean isFlashAvailable() {
        return flashSupported;
    }

    @Override
    public void setFlashState(boolean enableFlash) {
        // Does nothing without a camera or torch support; torchEnabled changes only after the
        // parameters were accepted.
        if (camera != null && flashSupported) {
            try {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(enableFlash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                torchEnabled = enableFlash;
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Flash state can't be changed: " + e.getMessage());
            }
        }
    }

    @Override
    public float getMaxCameraZoom() {
        return maxZoom;
    }

    /**
     * Zoom as a factor, clamped to [1, getMaxCameraZoom()]; Camera1 takes the index of the
     * largest listed zoom ratio not above it.
     */
    @Override
    public void setCameraZoom(float zoom) {
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                if (!params.isZoomSupported()) return;
                // With unsupported zoom it returns before clamping, and currentZoom keeps its
                // value.
                zoom = zoom > maxZoom ? maxZoom : (zoom < 1f ? 1f : zoom);
                List<Integer> ratios = params.getZoomRatios();
                int index = 0;
                for (int i = 0; i < ratios.size(); i++) {
                    // For example, ratios 100, 150, 200 and 300 with zoom 2.5 compare against 250
                    // and select index 2 (ratio 200); currentZoom still records 2.5.
                    if (ratios.get(i) <= zoom * 100) index = i;
                }
                params.setZoom(index);
                camera.setParameters(params);
                currentZoom = zoom;
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Zoom can't be changed: " + e.getMessage());
            }
        }
    }

    /**
     * Continuous-picture focus (set at open) needs nothing; AUTO focus is triggered every
     * AUTO_FOCUS_PERIOD_MS while preview runs.
     */
    @Override
    public void startCameraFocusing() {
        // Only one timer at a time; it exists only while the preview runs in AUTO focus mode.
        if (camera == null || !previewRunning || autoFocusTimer != null) return;
        try {
            if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) return;
        } catch (RuntimeException e) {
            SyledexLog.d(TAG, "Focus mode is not read: " + e.getMessage());
            return;
        }
        autoFocusTimer = new Timer(TAG);
        autoFocusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only posts, so every camera call runs on the main thread.
                mainHandler.post(() -> {
                    if (camera == null || !previewRunning) return;
                    try {
                        // Cancelling first restarts a focus scan that is still running.
                        camera.cancelAutoFocus();
                        camera.autoFocus((success, cam) -> SyledexLog.d(TAG, "Focused: " + success));
                    } catch (RuntimeException e) {
                        SyledexLog.d(TAG, "Focusing is not started: " + e.getMessage());
                    }
                });
            }
        }, 0, AUTO_FOCUS_PERIOD_MS);
    }

    /**
     * Sets the requested rate as the preview fps range on the open camera; the next open applies
     * it too.
     */
    @Override
    public void setRequestedFps(int fps) {
        // The base class stores requestedFps, which applyFpsRange reads now and on the next open.
        super.setRequestedFps(fps);
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                applyFpsRange(params);
                camera.setParameters(params);
            } catch (RuntimeException e) {
                SyledexLog.d(TAG, "Failed to apply FPS range: " + e.getMessage());
            }
        }
    }

    /**
     * The narrowest listed range containing requestedFps, else the one whose upper bound is
     * closest to it (Camera2Manager's choice). Camera1 ranges are in fps * 1000.
     */
    private void applyFpsRange(Camera.Parameters params) {
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) return;
        int target = requestedFps * 1000;
        int[] best = null;
        for (int[] r : ranges) {
            int min = r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            // For example, a target of 30 gives 30000; among 15000–30000, 30000–30000 and
            // 7500–60000 the narrowest containing it is 30000–30000.
            if (target >= min && target <= max && (best == null || max - min < best[1] - best[0])) {
                best = new int[]{min, max};
            }
        }
        if (best == null) {
            // Fallback example: a target of 24000 with 15000–20000 and 30000–30000 gives distances
            // 4000 and 6000, so 15000–20000 is chosen; on a tie the earlier range wins.
            for (int[] r : ranges) {
                int max = r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (best == null || Math.abs(target - max) < Math.abs(target - best[1])) {
                    best = new int[]{r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], max};
                }
            }
        }
        params.setPreviewFpsRange(best[0], best[1]);
    }

    /**
     * Camera1 does not turn the preview with the display: sets the display orientation from the
     * display rotation and the sensor orientation (the front camera's mirror undone), and keeps
     * the rotation that turns a frame upright for the preview-frames callback.
     */
    void updateDisplayOrientation() {
        if (camera == null || surfaceView == null) return;
        frameRotation = rotationToDisplay(surfaceView.getDisplay(), sensorOrientation, frontFacing);
        try {
            // The front value mirrors the rotation: 270 becomes 90, and the % keeps 0 at 0 rather
            // than 360.
            camera.setDisplayOrientation(frontFacing ? (360 - frameRotation) % 360 : frameRotation);
        } catch (RuntimeException e) {
            SyledexLog.d(TAG, "Display orientation is not set: " + e.getMessage());
        }
    }

    /**
     * Frames arrive on this thread, because the camera is opened here.
     */
    private void startCameraThread() {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("LegacyCameraThread");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
    }

    /**
     * quitSafely lets an open already posted finish; its result is then dropped by attachPreview.
     */
    private void stopCameraThread() {
        if (cameraThread != null) {
            cameraThread.quitSafely();
        }
        // The fields are cleared even if no thread existed, so startCameraThread always creates a
        // fresh one.
        cameraHandler = null;
        cameraThread = null;
    }
}
