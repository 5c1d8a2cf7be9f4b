/*
 * Drives one camera through camera2, sending preview to a SurfaceView and YUV frames from an
 * ImageReader to a preview callback. openCamera picks a camera by facing and reads its abilities,
 * then posts openCameraDevice. Once the device opens, createCaptureSession's onConfigured builds
 * the shared requestBuilder, applies settings, starts an exposure loop and sends a repeating
 * request. previewRunning, toggled by startCameraPreview and stopCameraPreview, decides whether
 * frames reach the callback and whether changes go out as repeating or single requests. Camera
 * callbacks run on a HandlerThread, the exposure loop on mainHandler, focus triggers on a Timer.
 * Failures while opening or configuring close the camera and report onCameraFailedToOpen.
 */
package com.syledex.cameramanager;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syledex.SyledexLog;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Extends BKDCameraManager, from which it inherits the fields it reads and writes without
 * declaring them, such as cameraId, surfaceView, previewSize, maxZoom, flashSupported,
 * torchEnabled and currentZoom.
 */
class Camera2Manager extends BKDCameraManager {
    /**
     * Also used by FocusTimerTask and FocusCaptureCallback for their log lines.
     */
    static final String TAG = "Camera2Manager";

    private final CameraManager cameraManager;
    private CameraDevice cameraDevice;
    /**
     * Package-private, like requestBuilder, previewRunning and cameraHandler, so FocusTimerTask
     * and FocusCaptureCallback can send focus triggers. It is null whenever no session is
     * configured.
     */
    CameraCaptureSession captureSession;
    /**
     * One builder is shared by every request. Each change is set on it, and then the whole request
     * is rebuilt and resent, so flash, zoom, AE and AF trigger values persist across later
     * requests of the same session.
     */
    CaptureRequest.Builder requestBuilder;
    /**
     * Recreated for each session at the current previewSize. It is closed in closeCamera and when
     * applyPreviewSize rebuilds the session.
     */
    private ImageReader imageReader;
    /**
     * Characteristics of the camera chosen by openCamera. The zoom, fps, frame rotation and
     * capture-settings code read them from here.
     */
    private CameraCharacteristics cameraCharacteristics;

    private final int imageFormat = ImageFormat.YUV_420_888;
    /**
     * Filled by readAfModes for the chosen camera. startCameraFocusing uses the pair to choose
     * between continuous-picture focus and AUTO mode driven by a trigger timer.
     */
    private boolean continuousPicSupported = false;
    private boolean autoFocusSupported = false;
    /**
     * True only between a successful startCameraPreview and the next stopCameraPreview. While it
     * is false, frames are closed unsent, the exposure loop applies nothing, and flash, zoom and
     * fps changes go out as single captures.
     */
    boolean previewRunning;
    /**
     * The thread and cameraHandler exist from openCameraDevice until closeCamera's deferred
     * stopCameraThread. Device, session, reader and capture callbacks all run on this thread.
     */
    private HandlerThread cameraThread;
    Handler cameraHandler;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager. It
     * carries the exposure loop and closeCamera's deferred cleanup.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Makes onCameraOpened fire once per openCamera, on the first frame the reader delivers.
     */
    private boolean cameraOpenNotified = false;

    // dynamic exposure
    private int exposureRetryCount = 0;
    /**
     * Exposure compensation bounds read in openCamera. Both stay 0 when the camera reports no
     * range, and that makes applyExposureValue skip its work.
     */
    private float exposureMin = 0f;
    private float exposureMax = 0f;
    private boolean active = true;
    /**
     * Set once setRequestedFps has been called, so each later session's applyCaptureSettings puts
     * the requested rate over its own computed range.
     */
    private boolean fpsChanged = false;
    private boolean reopenPending = false;

    /**
     * Facing of the camera chosen by openCamera. getCurrentCameraPosition returns it, and the
     * frame listener uses it to rotate frames.
     */
    private int lensFacing = 5;
    /**
     * Set true when openCamera picks a camera facing the same way as its previous pick.
     */
    private boolean sameLensFacing = false;

    /**
     * Exposure offsets cycled by buildExposureSequence. exposureSequence has the same length and
     * holds them scaled and clamped to the device range.
     */
    final int[] baseExposureSteps = new int[]{0, 2, 0, -2};
    final int[] exposureSequence = new int[baseExposureSteps.length];
    /**
     * The running exposure loop, kept so the next buildExposureSequence can remove it from
     * mainHandler before it posts its own.
     */
    private Runnable exposureLoop;


    /**
     * Delay before the first exposure step and between later steps.
     */
    private Long exposureStepDelayMs = 1000L;

    /**
     * Reads the maximum digital zoom into maxZoom and flash availability into flashSupported from
     * the first camera facing as the open one does (front or not; not front before any open). A
     * camera with no reported facing counts as not front. Values missing from the characteristics
     * leave the fields unchanged.
     */
    @Override
    public void getCameraParams() {
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean isFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                if (isFront != (lensFacing == CameraCharacteristics.LENS_FACING_FRONT)) continue;

                // ====== ZOOM INFO ======
                Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                if (maxZoom != null) {
                    this.maxZoom = maxZoom;
                }

                // ====== FLASH/TORCH INFO ======
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable != null) {
                    flashSupported = flashAvailable;
                }

                break; // exit after reading the first camera facing that way
            }
        } catch (CameraAccessException e) {
            // On failure, maxZoom and flashSupported keep their earlier values.
            e.printStackTrace();
        }
    }

    /**
     * Chooses the camera, reads its abilities and sizes the surface on the calling thread. It then
     * posts openCameraDevice to the surface view, so the device opens after this call returns. Any
     * caught exception closes the camera and reports onCameraFailedToOpen with its message.
     */
    @Override
    public void openCamera(BKDAutoFitSurfaceView surfaceView) {
        super.openCamera(surfaceView);
        // reset per-open callback gate
        cameraOpenNotified = false;
        try {
            if (surfaceView != null) {
                int desiredFacing = cameraPosition == SyledexCameraPosition.FRONT
                        ? CameraCharacteristics.LENS_FACING_FRONT
                        : CameraCharacteristics.LENS_FACING_BACK;

                String[] cameraIds = this.cameraManager.getCameraIdList();
                // Takes the first camera in id order that faces the desired way. A front camera
                // must also report at least one AF mode. If none qualifies, cameraId keeps its
                // value from the constructor or an earlier open.
                for (String id : cameraIds) {
                    CameraCharacteristics c = this.cameraManager.getCameraCharacteristics(id);
                    Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                    boolean isBackCamera = desiredFacing == CameraCharacteristics.LENS_FACING_BACK && facing == CameraCharacteristics.LENS_FACING_BACK;
                    boolean isFrontCamera = desiredFacing == CameraCharacteristics.LENS_FACING_FRONT && facing == CameraCharacteristics.LENS_FACING_FRONT;
                    if (!isBackCamera && !isFrontCamera)
                        continue;

                    int[] afModes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    boolean cameraSupportsAf = afModes != null && afModes.length > 0;

                    if (isFrontCamera && !cameraSupportsAf) {
                        SyledexLog.d(TAG, "Selected front camera does not support autofocus.");
                        continue;
                    }

                    // Compared before lensFacing is overwritten below, so it reflects the previous
                    // pick.
                    if (this.lensFacing == facing)
                        sameLensFacing = true;
                    this.cameraId = id;
                    String cameraPositionLabel = isFrontCamera ? "Front" : "Back";
                    SyledexLog.d(TAG, cameraPositionLabel + " Camera Selected: " + this.cameraId);
                    this.lensFacing = facing;
                    break;
                }
            }

            // Characteristics are loaded for whichever cameraId ended up selected. An id the
            // manager does not know throws IllegalArgumentException, which is caught below.
            cameraCharacteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
            readFlashInfo();
            readAfModes();
            // Stored for applyExposureValue's clamp. Both are 0 if the camera reports no range.
            exposureMin = getMinExposureCompensation();
            exposureMax = getMaxExposureCompensation();
            // Must follow the characteristics read, because the size choice uses them. It throws
            // SyledexException when the view has no display.
            applyPreviewSize();
            // openCameraDevice runs later on the view's thread, where it starts the camera thread
            // and opens the device.
            surfaceView.post(this::openCameraDevice);
        } catch (CameraAccessException | IllegalArgumentException | SyledexException e) {
            closeCamera();
            SyledexLog.e(TAG, e.getMessage());
            // The callback is held weakly. If it has been collected, the failure is only logged.
            CameraCallback cb = cameraCallbackRef.get();
            if (cb != null) {
                cb.onCameraFailedToOpen(e.getMessage());
            }
        }
    }

    /**
     * Tears down in order: stop preview with flush, then close the session, device and reader. It
     * clears the fields so a later openCamera starts fresh. The device and session error callbacks
     * call it on the camera thread.
     */
    @Override
    public void closeCamera() {
        // Posted with no delay, so the camera thread quits and mainHandler's queue is cleared only
        // after this call returns. When it runs, it removes everything then pending on
        // mainHandler, including the exposure loop and anything posted after closeCamera.
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacksAndMessages(null);
                stopCameraThread();
            }
        }, 0);
        // flush true skips the flash and zoom reset, which would otherwise send requests to a
        // session that is about to close.
        stopCameraPreview(true);
        requestBuilder = null;
        if (captureSession != null) {
            captureSession.close();
        }
        captureSession = null;
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = null;
        cameraDevice = null;
        surfaceView = null;
    }

    @Override
    public int getCurrentCameraPosition() {
        // Returns a CameraCharacteristics LENS_FACING value, not a SyledexCameraPosition.
        return lensFacing;
    }

    /**
     * Refreshes the zoom and flash limits, then applies the initial flash and zoom while
     * previewRunning is still false. Those go out as single captures and stay in the builder. It
     * then starts the repeating request and focusing. Without a session nothing starts and
     * previewRunning stays false.
     */
    @Override
    public void startCameraPreview() {
        getCameraParams();

        // torchEnabled holds the flash state last sent by setFlashState, so the flash is only
        // touched when it differs from initialFlash.
        if (initialFlash != torchEnabled)
            setFlashState(initialFlash);

        // Zoom is reapplied only when currentZoom differs from initialZoom. setCameraZoom clamps
        // it to [1, maxZoom].
        if (initialZoom != currentZoom)
            setCameraZoom(initialZoom);

        if (captureSession != null) {
            try {
                // The builder already carries the flash and zoom set above, so the repeating
                // request includes them.
                captureSession.setRepeatingRequest(this.requestBuilder.build(), null, cameraHandler);
                previewRunning = true;
                // Called after previewRunning is set, because startCameraFocusing does nothing
                // while it is false.
                startCameraFocusing();
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.e(TAG, "Preview is not started: " + e.getMessage());
            }
        }
    }

    /**
     * previewRunning is cleared before the stream stops, so the frame listener closes new frames
     * and the exposure loop pauses. With flush false, the torch is turned off and zoom reset to 1.
     * Because previewRunning is now false, these go out as single captures and remain in the
     * builder for the next start.
     */
    @Override
    public void stopCameraPreview(boolean flush) {
        if (captureSession != null) {
            try {
                previewRunning = false;
                // FocusTimerTask also stops itself once previewRunning is false.
                cancelAutoFocusTimer();
                captureSession.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                SyledexLog.e(TAG, "Preview is not stopped: " + e.getMessage());
            }

            if (!flush) {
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
     * Picks a preview size for the display within cameraResolution and fixes the surface to it.
     * When a session already exists, it rebuilds the session so the reader and the request targets
     * match the new size.
     */
    @Override
    public void applyPreviewSize() throws SyledexException {
        // Precondition: the SurfaceView must be attached to a display. Otherwise SyledexException
        // is thrown and nothing changes.
        if (surfaceView == null || ((SurfaceView) surfaceView).getDisplay() == null) {
            throw new SyledexException("Surface view is not attached yet");
        }
        Display display = ((SurfaceView) surfaceView).getDisplay();
        SurfaceSizeChooser.SizeBound sizeBound = new SurfaceSizeChooser.SizeBound(cameraResolution.getWidth(), cameraResolution.getHeight());
        // YUV_420_888 matches the format of the ImageReader created in createCaptureSession.
        previewSize = SurfaceSizeChooser.chooseOptimalSize(display, cameraCharacteristics, SurfaceHolder.class, ImageFormat.YUV_420_888, sizeBound);
        ((SurfaceView) surfaceView).getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());

        super.applyPreviewSize();

        // The old reader and builder are dropped before the new session is built. onConfigured
        // then makes a fresh preview-template request, so flash, zoom and focus settings in the
        // old builder are not carried over.
        if (captureSession != null) {
            if (imageReader != null) {
                imageReader.close();
            }
            imageReader = null;
            requestBuilder = null;
            captureSession.close();
            captureSession = null;
            createCaptureSession();
        }
    }

    @Override
    public boolean isFlashAvailable() {
        return flashSupported;
    }

    /**
     * Does nothing until a session's request builder exists and flashSupported reports flash hardware.
     */
    @Override
    public void setFlashState(boolean flashState) {
        if (requestBuilder != null && flashSupported) {
            try {
                // torchEnabled is updated before sending, so it tracks the builder even when
                // sending fails.
                torchEnabled = flashState;
                requestBuilder.set(CaptureRequest.FLASH_MODE, flashState ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);

                if (captureSession != null) {
                    // While preview runs, the repeating request is replaced. Otherwise a single
                    // capture applies the flash mode, and the builder keeps it for the next start.
                    if (previewRunning) {
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    } else {
                        captureSession.capture(requestBuilder.build(), null, cameraHandler);
                    }
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.d(TAG, "Flash state can't be changed: " + e.getMessage());
            }
        }
    }

    /**
     * Queries the characteristics of cameraId afresh and returns the lower bound of the
     * compensation range. It returns 0 when the range is missing or the read fails.
     */
    public int getMinExposureCompensation() {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            return range != null ? range.getLower() : 0;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same as getMinExposureCompensation, but returns the upper bound.
     */
    public int getMaxExposureCompensation() {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            return range != null ? range.getUpper() : 0;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sets exposure compensation on the shared builder and resends it as the repeating request. It
     * returns unchanged when there is no session, the camera lists no AE modes or no range, or the
     * step lies outside the range. The float is truncated toward zero, so 1.7 becomes 1 and -1.7
     * becomes -1. The exposure loop calls it with whole steps.
     */
    public void setExposureCompensation(float exposureStep) {
        try {
            // Local copies: closeCamera may null the fields from the camera thread meanwhile.
            CaptureRequest.Builder requestBuilder = this.requestBuilder;
            CameraCaptureSession captureSession = this.captureSession;
            if (requestBuilder == null)
                return;
            if (captureSession == null)
                return;
            // Uses the characteristics loaded in openCamera rather than querying again.
            CameraCharacteristics characteristics = cameraCharacteristics;
            int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

            if (aeModes == null || aeModes.length == 0) {
                Log.e(TAG, "Exposure compensation not supported.");
                return;
            }

            Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (range == null) {
                Log.e(TAG, "Exposure compensation range not available.");
                return;
            }

            int min = range.getLower();
            int max = range.getUpper();

            if (exposureStep < min || exposureStep > max) {
                Log.e(TAG, "Exposure compensation value out of range.");
                return;
            }

            if (requestBuilder != null) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)exposureStep);
            }

            if (captureSession != null) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is cached in cachedExposureValue before any guard, so onConfigured can reapply it to a
     * later session when centerFocus is set.
     */
    public void applyExposureValue(float value) {
        cachedExposureValue = value;
        // Skipped until a device is open and both range bounds are non-zero, which is not the case
        // when the range was missing or not yet read.
        if (this.cameraDevice != null && exposureMin != 0 && exposureMax != 0) {
            // The value is clamped into [exposureMin, exposureMax] and then truncated. With range
            // [-12, 12], 15 gives 12 and -3.6 gives -3.
            float clamped = value > exposureMax ? exposureMax : value;
            clamped = clamped < exposureMin ? exposureMin : clamped;

            try {
                if (requestBuilder == null) return;
                if (captureSession == null) return;

                requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)clamped);

                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex1) {
                    Log.e("exposure compensation", ex1.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Sets one centered AE metering rectangle and resends the repeating request. It needs an open
     * device and at least one supported AE region. Without a session the rectangle is computed but
     * not set.
     */
    public void setCenterMeteringRegion() {
        if (this.cameraDevice == null) {
            return;
        }

        CameraCharacteristics cameraCharacteristics;

        try {
            // Characteristics are fetched afresh for cameraId instead of taken from the field.
            cameraCharacteristics = this.cameraManager.getCameraCharacteristics(this.cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }

        boolean meteringAreaAESupported =
                cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) >= 1;

        if (meteringAreaAESupported) {
            Rect sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int height = (int) (sensorSize.height() * 0.5f);
            int width = (int) (sensorSize.width() * 0.5f);

            // Swap height and width when the sensor is rotated by 90 or 270 degrees.
            int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (sensorOrientation != 0 && sensorOrientation != 180) {
                int swap = height;
                height = width;
                width = swap;
            }

            // Half of the centered region's side: 5% of the shorter half-dimension.
            int centerRegionWidth = (int) (Math.min(height, width) * 0.05f);

            // Example, 4000x3000 array at orientation 90: halves 1500 and 2000 swap to height 2000
            // and width 1500, giving a half-side of 75. The rectangle is 150x150 at (1925, 1425),
            // centered on (2000, 1500). Weight is one below METERING_WEIGHT_MAX.
            // Metering regions are in active array coordinates, which do not turn with the sensor,
            // so the rectangle is centred on the array's own halves whatever the orientation.
            MeteringRectangle meteringRectangleArea = new MeteringRectangle(
                    Math.max((int) (sensorSize.width() * 0.5f) - centerRegionWidth, 0),
                    Math.max((int) (sensorSize.height() * 0.5f) - centerRegionWidth, 0),
                    2 * centerRegionWidth,
                    2 * centerRegionWidth,
                    MeteringRectangle.METERING_WEIGHT_MAX - 1
            );

            // Once set, the region stays in the builder for every later request of this session.
            if (this.requestBuilder != null && captureSession != null) {
                try {
                    this.requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{meteringRectangleArea});
                    captureSession.setRepeatingRequest(this.requestBuilder.build(), null, cameraHandler);
                } catch (Exception e) {
                    Log.e("exposure compensation", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * centerFocus is read when a session is configured. It enables reapplying the cached exposure
     * value and setting the center metering region.
     */
    @Override
    public void setAutoFocusCenter(boolean centerAutoFocus) {
        centerFocus = centerAutoFocus;
    }

    /**
     * Only stored. buildExposureSequence reads it when the next session is configured, so a
     * running loop keeps its old steps.
     */
    @Override
    public void setDynamicExposure(int value) {
        this.dynamicExposure = value;
    }

    /**
     * Read by applyCaptureSettings, so it takes effect when the next session is configured.
     */
    @Override
    public void setVideoStabilization(boolean stabilized) {
        this.stabilized = stabilized;
    }

    /**
     * Read by the next openCamera to choose the facing. The camera that is already open does not
     * change.
     */
    @Override
    public void setCamera(SyledexCameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    @Override
    public float getMaxCameraZoom() {
        return maxZoom;
    }

    /**
     * Zoom is a centered crop of the active array, clamped to [1, maxZoom]. Skipped while
     * maxZoom is below 1, i.e. before a maximum has been read. Example: a 4000x3000 array
     * at zoom 2 gives a 2000x1500 crop spanning (1000, 750) to (3000, 2250).
     */
    @Override
    public void setCameraZoom(float zoom) {
        if (requestBuilder != null && captureSession != null && maxZoom >= 1f) {
            try {
                zoom = zoom > maxZoom ? maxZoom : (zoom < 1f ? 1f : zoom);
                // currentZoom keeps the clamped value. startCameraPreview compares it with
                // initialZoom, and stopCameraPreview compares it with 1.
                currentZoom = zoom;
                Rect sensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                // The crop size is rounded down and the offsets use integer division, so an odd
                // leftover shifts the crop up to one pixel left or up. Example: width 4000 at zoom
                // 3 gives a crop 1333 wide starting at 1333.
                int deltaX = (int) Math.floor(((float) sensorRect.width()) / zoom);
                int deltaY = (int) Math.floor(((float) sensorRect.height()) / zoom);
                int left = (sensorRect.width() - deltaX) / 2;
                int top = (sensorRect.height() - deltaY) / 2;
                // Prevent negative values
                if (left < 0) left = 0;
                if (top < 0) top = 0;

                Rect zoomCropRegion = new Rect(left, top, left + deltaX, top + deltaY);

                if (requestBuilder != null) {
                    requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomCropRegion);
                }

                // Repeating while preview runs. Otherwise it is a single capture, and the crop
                // stays in the builder for later requests.
                if (previewRunning) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } else {
                    captureSession.capture(requestBuilder.build(), null, cameraHandler);
                }
            } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                SyledexLog.d(TAG, "Zoom can't be changed: " + e.getMessage());
            }
        }
    }

    /**
     * focusTimerPeriod 0 means continuous-picture focus has not been ruled out. If supported, it is set
     * and no timer is needed. Otherwise focusTimerPeriod becomes 2500, which both marks the fallback and
     * sets the timer period.
     */
    @Override
    public void startCameraFocusing() {
        // Requires a running preview, which is why startCameraPreview calls it after setting
        // previewRunning.
        if (requestBuilder != null && captureSession != null && previewRunning) {
            if (focusTimerPeriod == 0) {
                // If the builder already asks for continuous-picture focus, nothing further is
                // needed.
                if (requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    return;
                try {
                    if (continuousPicSupported) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                        return;
                    } else {
                        SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                        focusTimerPeriod = 2500;
                    }
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                    focusTimerPeriod = 2500;
                    SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + e.getMessage());
                }
            }

            // Reached only after the continuous-picture path failed or was ruled out. A camera
            // without AUTO in its AF modes keeps its current mode, and then no timer starts unless
            // that mode is already AUTO.
            if (autoFocusSupported && (Integer) requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) != CaptureRequest.CONTROL_AF_MODE_AUTO) {
                try {
                    requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
                    SyledexLog.d(TAG, "FOCUS_MODE_AUTO is not set: " + e.getMessage());
                }
            }

            if ((Integer) requestBuilder.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                if (autoFocusTimer == null) {
                    autoFocusTimer = new Timer(cameraThread.getName());
                    // Period is max(focusTimerPeriod, 1500) ms, i.e. 2500 after the fallback above. The
                    // timer takes cameraThread's name, so that thread must exist. A second timer
                    // is not created while autoFocusTimer is set.
                    autoFocusTimer.schedule(new FocusTimerTask(this), 0, Math.max(focusTimerPeriod, 1500));
                }
            }
        }
    }

    /**
     * Stores the rate through the base class and marks it for later sessions. It also applies it
     * now if a builder exists. Without one, applyRequestedFps returns and applyCaptureSettings
     * applies the rate when the next session is configured.
     */
    @Override
    public void setRequestedFps(int requestedFps) {
        super.setRequestedFps(requestedFps);
        fpsChanged = true;
        applyRequestedFps();
    }

    /**
     * cameraId is the fallback camera used when openCamera finds none of the requested facing.
     * Both callbacks are held weakly, and each get() result is null-checked before use.
     */
    Camera2Manager(CameraManager manager, String cameraId, WeakReference<SyledexPreviewFramesCallback> previewCallbackRef, WeakReference<CameraCallback> cameraCallbackRef) {
        this.cameraManager = manager;
        this.cameraId = cameraId;
        this.previewCallbackRef = previewCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    /**
     * flashSupported holds flash availability here; setFlashState checks it before acting.
     */
    private void readFlashInfo() {
        try {
            if (cameraCharacteristics != null)
                flashSupported = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "FlashInfo is not available: " + e.getMessage());
        }
    }

    /**
     * Scales the base steps by dynamicExposure / 2 and clamps them to the device range. It then applies
     * one step every exposureStepDelayMs on the main thread. Example with range [-2, 2]: argument
     * 1 gives {0, 1, 0, -1}. Argument 3 gives scale 1.5, i.e. {0, 3, 0, -3}, clamped to {0, 2, 0,
     * -2}. Argument 0 gives all zeros.
     */
    private void buildExposureSequence(int dynamicExposure) {
        float scale = dynamicExposure / 2.0f;

        // Both bounds are queried afresh. A camera without a range gives [0, 0], so every step
        // clamps to 0 and the loop keeps sending compensation 0.
        int maxEV = getMaxExposureCompensation();
        int minEV = getMinExposureCompensation();

        for (int i = 0; i < baseExposureSteps.length; i++) {
            int scaled = (int)(baseExposureSteps[i] * scale);
            scaled = Math.max(minEV, Math.min(maxEV, scaled));
            exposureSequence[i] = scaled;
        }

        final int[] sequenceIndex = {0};

        // The runnable reposts itself with no stop condition; the next session's loop replaces it,
        // and closeCamera's removeCallbacksAndMessages ends it. While preview is stopped it applies
        // nothing, so it never restarts the stopped stream. The one-element array lets the
        // anonymous class advance its index.
        mainHandler.removeCallbacks(exposureLoop);
        mainHandler.postDelayed(exposureLoop = new Runnable() {
            @Override
            public void run() {
                if (previewRunning)
                    setExposureCompensation(exposureSequence[sequenceIndex[0]]);
                // The index advances even when nothing is applied, so a paused preview resumes at
                // a later step.
                sequenceIndex[0] = (sequenceIndex[0] + 1) % exposureSequence.length;
                mainHandler.postDelayed(this, exposureStepDelayMs);
            }
        }, exposureStepDelayMs);
    }


    /**
     * Both flags are cleared first, so a newly chosen camera does not inherit the previous
     * camera's modes. A camera listing neither mode leaves both false; startCameraFocusing then
     * falls back to the timer period without switching to AUTO.
     */
    private void readAfModes() {
        try {
            continuousPicSupported = false;
            autoFocusSupported = false;
            if (cameraCharacteristics != null) {
                int[] resultAutoFocus = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (resultAutoFocus != null) {
                    for (int fResult : resultAutoFocus) {
                        if (fResult == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            continuousPicSupported = true;
                        } else if (fResult == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                            autoFocusSupported = true;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "AFModes are not available: " + e.getMessage());
        }
    }

    /**
     * Creates the thread and handler only when they are missing, so repeated opens reuse them
     * until stopCameraThread clears them.
     */
    private void startCameraThread() {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("CameraThread");
            cameraThread.start();
        }
        if (cameraHandler == null) {
            cameraHandler = new Handler(cameraThread.getLooper());
        }
    }

    /**
     * quitSafely lets messages that are already due run before the looper stops. Clearing the
     * fields makes the next startCameraThread create a new thread.
     */
    private void stopCameraThread() {
        if (cameraThread != null) {
            cameraThread.quitSafely();
        }
        cameraHandler = null;
        cameraThread = null;
    }

    /**
     * Runs on the surface view's thread via post. The state callback runs on the camera thread.
     * onOpened stores the device and builds the session. onDisconnected and onError store the
     * device so closeCamera closes it, then report the failure.
     */
    @SuppressLint("MissingPermission")
    private void openCameraDevice() {
        // The thread must exist before opening, so cameraHandler is non-null for the state
        // callback and for every later request.
        startCameraThread();
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    cameraDevice = device;
                    createCaptureSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    cameraDevice = device;
                    closeCamera();
                    SyledexLog.e(TAG, "Camera has been disconnected");
                    CameraCallback cb = cameraCallbackRef.get();
                    if (cb != null) {
                        cb.onCameraFailedToOpen("Camera has been disconnected");
                    }
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    cameraDevice = device;
                    closeCamera();
                    String errorMsg;
                    // Maps the StateCallback error codes to short text for the log and for
                    // onCameraFailedToOpen. Any other code gives Unknown.
                    switch (error) {
                        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                            errorMsg = "Camera in use";
                            break;
                        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                            errorMsg = "Maximum cameras in use";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                            errorMsg = "Device policy";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                            errorMsg = "Fatal (device)";
                            break;
                        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                            errorMsg = "Fatal (service)";
                            break;
                        default:
                            errorMsg = "Unknown";
                    }
                    SyledexLog.e(TAG, "Camera error: " + errorMsg);
                    CameraCallback cb = cameraCallbackRef.get();
                    if (cb != null) {
                        cb.onCameraFailedToOpen("Camera error: " + errorMsg);
                    }
                }
            }, cameraHandler);
        } catch (SecurityException | CameraAccessException | IllegalArgumentException e) {
            // Covers SecurityException from opening without camera permission, as well as access
            // errors and unknown ids.
            closeCamera();
            SyledexLog.e(TAG, e.getMessage());
            CameraCallback cb = cameraCallbackRef.get();
            if (cb != null) {
                cb.onCameraFailedToOpen(e.getMessage());
            }
        }
    }

    /**
     * Builds a YUV ImageReader at previewSize, then asks the device for a session over the view
     * surface and the reader surface. It requires cameraDevice and previewSize to be set.
     * Configuration finishes asynchronously in onConfigured on the camera thread.
     */
    private void createCaptureSession() {
        //noinspection deprecation
        try {
            // At most 6 images can be held at once. Frames handed to the callback count against
            // that until the receiver closes them. Once 6 are held, acquireLatestImage throws
            // IllegalStateException and the frame is skipped below.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    ImageFormat.YUV_420_888, 6);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (reader != null) {
                        // Fires on the first frame even before startCameraPreview, because
                        // onConfigured already sends a repeating request. It is posted to the main
                        // looper.
                        if (!cameraOpenNotified) {
                            cameraOpenNotified = true;
                            CameraCallback cbOpen = cameraCallbackRef != null ? cameraCallbackRef.get() : null;
                            if (cbOpen != null) {
                                new Handler(Looper.getMainLooper()).post(() -> cbOpen.onCameraOpened());
                            }
                        }

                        Image image = null;
                        try {
                            // acquireLatestImage returns the newest frame and drops older queued
                            // ones, so a slow listener skips frames instead of falling behind.
                            image = reader.acquireLatestImage();
                            if (image != null) {
                                // While preview runs, the image goes to the callback and is not
                                // closed here, so the receiver owns closing it. Otherwise, or with
                                // no callback left, it is closed at once to free a reader slot.
                                if (Camera2Manager.this.previewRunning) {
                                    SyledexPreviewFramesCallback cb = Camera2Manager.this.previewCallbackRef.get();
                                    if (cb != null) {
                                        // The frame's rotation to the display, as Camera1 frames give it.
                                        BKDAutoFitSurfaceView view = surfaceView;
                                        int rotation = rotationToDisplay(view != null ? view.getDisplay() : null,
                                                cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION),
                                                lensFacing == CameraCharacteristics.LENS_FACING_FRONT);
                                        cb.previewFrameReceived(null, image.getWidth(), image.getHeight(), rotation, image);
                                    } else {
                                        image.close();
                                    }
                                } else {
                                    image.close();
                                }

                            }
                        } catch (IllegalStateException ex) {
                            if (image != null) {
                                image.close();
                            }
                            SyledexLog.d(TAG, "preview image is skipped: " + ex.getMessage());
                        }
                    }

                }
            }, cameraHandler);
            // The view surface is added only when present, so a session may carry just the reader
            // surface.
            List<Surface> surfaces = new ArrayList<>();
            if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null) {
                surfaces.add(surfaceView.getHolder().getSurface());
            }

            if (imageReader != null && imageReader.getSurface() != null) {
                surfaces.add(imageReader.getSurface());
            }

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            try {
                                if (cameraDevice != null) {
                                    // A preview-template request built afresh for each session, so
                                    // earlier flash, zoom and focus settings are not carried over.
                                    requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    if (requestBuilder != null) {
                                        if (surfaceView != null && surfaceView.getHolder() != null && surfaceView.getHolder().getSurface() != null) {
                                            requestBuilder.addTarget(surfaceView.getHolder().getSurface());
                                        }
                                        if (imageReader != null && imageReader.getSurface() != null) {
                                            requestBuilder.addTarget(imageReader.getSurface());
                                        }
                                    }
                                    // Set after the builder exists and before
                                    // applyCaptureSettings, so a pending fps change can be sent to
                                    // this session.
                                    captureSession = session;
                                    applyCaptureSettings();
                                }

                                if (centerFocus && !Float.isNaN(cachedExposureValue)) {
                                    applyExposureValue(cachedExposureValue);
                                }
                                // Starts a new exposure-cycling loop for this session, in place of
                                // the previous session's.
                                buildExposureSequence(dynamicExposure);
                                CameraCallback cb = Camera2Manager.this.cameraCallbackRef != null ? Camera2Manager.this.cameraCallbackRef.get() : null;
                                // onCameraReady comes before the repeating request below. Frames
                                // and onCameraOpened follow once that request runs.
                                if (cb != null) cb.onCameraReady();
                                if (captureSession != null && requestBuilder != null) {
                                    // This repeating request streams frames before
                                    // startCameraPreview. previewRunning stays false, so those
                                    // frames are closed unsent.
                                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                                }
                            } catch (IllegalArgumentException | CameraAccessException | IllegalStateException e) {
                                closeCamera();
                                SyledexLog.e(TAG, "CaptureSession is not created: " + e.getMessage());
                                CameraCallback cb = Camera2Manager.this.cameraCallbackRef != null ? Camera2Manager.this.cameraCallbackRef.get() : null;
                                if (cb != null) {
                                    cb.onCameraFailedToOpen("CaptureSession is not created: " + e.getMessage());
                                }
                            }
                            // Runs even after the catch above has closed the camera. In that case
                            // setCenterMeteringRegion returns at once, because closeCamera has
                            // nulled cameraDevice.
                            if (centerFocus) {
                                setCenterMeteringRegion();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            // Stored so closeCamera closes the failed session.
                            captureSession = session;
                            closeCamera();
                            SyledexLog.e(TAG, "CaptureSession configuration failed");
                            CameraCallback cb = cameraCallbackRef.get();
                            if (cb != null) {
                                cb.onCameraFailedToOpen("CaptureSession configuration failed");
                            }
                        }
                    }
                    , cameraHandler);
        } catch (IllegalArgumentException | CameraAccessException | IllegalStateException e) {
            // Reached when creating the reader or requesting the session throws synchronously.
            closeCamera();
            SyledexLog.e(TAG, "CaptureSession is not created: " + e.getMessage());
            CameraCallback cb = cameraCallbackRef.get();
            if (cb != null) {
                cb.onCameraFailedToOpen("CaptureSession is not created: " + e.getMessage());
            }
        }
    }

    /**
     * Picks an AE fps range for requestedFps and sets it with AE on and compensation reset to 0.
     * It sends a repeating request while preview runs and a single capture otherwise. It does
     * nothing without a builder, characteristics or any supported range. Any exception is logged
     * and ignored.
     */
    private void applyRequestedFps() {
        if (requestBuilder == null || cameraCharacteristics == null) return;
        Range<Integer> selected = pickFpsRange(requestedFps);
        if (selected == null) return;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selected);
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
            if (captureSession != null) {
                if (previewRunning) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                } else {
                    captureSession.capture(requestBuilder.build(), null, cameraHandler);
                }
            }
            SyledexLog.i(TAG, "Applied requestedFps=" + requestedFps + " as AE range=" + selected);
        } catch (Exception e) {
            SyledexLog.d(TAG, "Failed to apply FPS range: " + e.getMessage());
        }
    }

    /**
     * Chooses in three passes: an exact [n, n] range, else the narrowest range containing n, else
     * the range whose upper bound is nearest n. Ties keep the earliest listed range. Example with
     * [15, 15], [7, 30], [24, 30]: 15 gives [15, 15], 20 gives [7, 30], and 25 gives [24, 30]
     * (span 6 beats 23). With only [15, 30] and [30, 30], 60 gives [15, 30]. It returns null when
     * the camera lists no ranges.
     */
    private Range<Integer> pickFpsRange(int targetFps) {
        android.util.Log.d("Camera2Impl", "pickExactOrNearestAeRange: Requested FPS = " + targetFps);
        
        Range<Integer>[] supported = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (supported == null || supported.length == 0) {
            android.util.Log.w("Camera2Impl", "pickExactOrNearestAeRange: No FPS ranges available");
            return null;
        }

        // Log all available ranges
        StringBuilder availableRanges = new StringBuilder("Available FPS ranges: ");
        for (Range<Integer> r : supported) {
            availableRanges.append("[").append(r.getLower()).append("-").append(r.getUpper()).append("] ");
        }
        android.util.Log.d("Camera2Impl", availableRanges.toString());

        // 1) Exact [n, n]
        android.util.Log.d("Camera2Impl", "Step 1: Looking for exact match [" + targetFps + "-" + targetFps + "]");
        for (Range<Integer> r : supported) {
            if (r.getLower() == targetFps && r.getUpper() == targetFps) {
                android.util.Log.i("Camera2Impl", "✓ Found EXACT match for 15 FPS: " + r);
                return r;
            }
        }
        android.util.Log.d("Camera2Impl", "✗ No exact match for 15 FPS found");

        // 2) Any range that *contains* the target; choose the narrowest (closest around)
        android.util.Log.d("Camera2Impl", "Step 2: Looking for ranges containing 15 FPS");
        Range<Integer> contain = null;
        int bestSpan = Integer.MAX_VALUE;
        for (Range<Integer> r : supported) {
            if (targetFps >= r.getLower() && targetFps <= r.getUpper()) {
                int span = r.getUpper() - r.getLower();
                android.util.Log.d("Camera2Impl", "  Candidate: " + r + " (span=" + span + ")");
                if (span < bestSpan) {
                    bestSpan = span;
                    contain = r;
                    android.util.Log.d("Camera2Impl", "    → New best candidate (narrower span)");
                }
            }
        }
        if (contain != null) {
            android.util.Log.i("Camera2Impl", "✓ Found WITHIN range for 15 FPS: " + contain + " (span=" + bestSpan + ")");
            return contain; // inside-range
        }
        android.util.Log.d("Camera2Impl", "✗ No containing range found for 15 FPS");

        // 3) Outside-range: choose the range whose upper bound is closest to targetFps
        android.util.Log.d("Camera2Impl", "Step 3: Finding NEAREST range to 15 FPS by upper bound distance");
        // Starting from the first entry keeps the result non-null. The loop re-checks that entry
        // with strict <, so it is kept on ties.
        Range<Integer> nearest = supported[0]; // Start with first instead of null
        int bestDist = Math.abs(targetFps - nearest.getUpper());
        android.util.Log.d("Camera2Impl", "  Initial: " + nearest + " (diff=" + bestDist + ")");
        
        for (Range<Integer> r : supported) {
            // compare on the upper bound
            int dist = Math.abs(targetFps - r.getUpper());
            android.util.Log.d("Camera2Impl", "  Checking: " + r + " (diff=" + dist + ")");
            if (dist < bestDist) {
                bestDist = dist;
                nearest = r;
                android.util.Log.d("Camera2Impl", "    → New nearest (closer to 15 FPS)");
            }
        }
        android.util.Log.i("Camera2Impl", "✓ Selected NEAREST range to 15 FPS: " + nearest + " (diff=" + bestDist + ")");
        return nearest;
    }

    /**
     * Fills the new session's builder from the camera's abilities: distortion correction on API 28
     * and up, stabilization when requested, a fixed fps range, AUTO control mode and AE on. Each
     * part is skipped or only logged when the camera lacks it. Distortion, stabilization, fps and
     * AE each have their own try, so one failing does not stop the rest.
     */
    private void applyCaptureSettings() {
        int[] distortionModes;
        if (requestBuilder == null || cameraCharacteristics == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                distortionModes = cameraCharacteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
                boolean isSupported = false;
                // HIGH_QUALITY correction is preferred. FAST is used only when HIGH_QUALITY is not
                // listed.
                if (distortionModes != null) {
                    for (int i : distortionModes) {
                        if (i == CaptureRequest.DISTORTION_CORRECTION_MODE_HIGH_QUALITY) {
                            isSupported = true;
                            if (requestBuilder != null) {
                                requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, i);
                            }
                            break;
                        }
                    }
                }
                if (!isSupported) {
                    if (distortionModes != null)
                        for (int i : distortionModes) {
                            if (i == CaptureRequest.DISTORTION_CORRECTION_MODE_FAST) {
                                if (requestBuilder != null) {
                                    requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, i);
                                }
                                break;
                            }
                        }
                }
                SyledexLog.d(TAG, "DistortionCorrection is not set");
            } catch (IllegalArgumentException e) {
                SyledexLog.d(TAG, "DistortionCorrection is not set: " + e.getMessage());
            }
        }

        if (this.stabilized) {
            try {
                boolean success = false;
                int[] stabilizations = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                if (stabilizations != null) {
                    // Optical stabilization is preferred and turns video stabilization off.
                    // Otherwise video stabilization is turned on with optical off, so at most one
                    // of them is active.
                    for (int i : stabilizations) {
                        if (i == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                            success = true;
                            if (requestBuilder != null) {
                                requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                            }
                            break;
                        }
                    }
                }
                if (!success) {
                    stabilizations = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                    if (stabilizations != null) {
                        for (int i : stabilizations) {
                            if (i == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                                success = true;
                                if (requestBuilder != null) {
                                    requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                                    requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                                }
                                break;
                            }
                        }
                    }
                }
                if (!success) {
                    SyledexLog.d(TAG, "Video stabilization is not set");
                }
            } catch (IllegalArgumentException e) {
                SyledexLog.d(TAG, "Video stabilization is not set" + e.getMessage());
            }
        }

        try {
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // minFrameDuration is in nanoseconds, so frameDurationSec holds seconds per frame and fpsCount its
            // inverse, capped at 30. Example: 50,000,000 ns gives 0.05 s and 20 fps. 16,666,666 ns
            // gives 60, capped to 30. 0 gives 30. A missing map throws NullPointerException,
            // caught below.
            long minFrameDuration = map.getOutputMinFrameDuration(SurfaceHolder.class, previewSize);
            double frameDurationSec = minFrameDuration / 1e9;
            android.util.Log.d("fpsCamera2Impl", requestedFps + "");
            int fpsCount = (int) (frameDurationSec > 0 ? 1 / frameDurationSec : 30);
            fpsCount = Math.min(fpsCount, 30);
            if (requestBuilder != null) {
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fpsCount, fpsCount));
            }
            // A rate requested through setRequestedFps replaces the computed range in the builder
            // and is sent to the session.
            if (fpsChanged) applyRequestedFps();
            SyledexLog.i(TAG, "FPS range: " + fpsCount);
        } catch (IllegalArgumentException | NullPointerException e) {
            SyledexLog.d(TAG, "FpsRange is not set: " + e.getMessage());
        }

        if (requestBuilder != null) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }
        // AE is switched on only when the camera lists AE_MODE_ON among its modes.
        try {
            boolean success = false;
            int[] modes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (modes != null) {
                for (int i : modes) {
                    if (i == CaptureRequest.CONTROL_AE_MODE_ON) {
                        success = true;
                        if (requestBuilder != null) {
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        }
                        break;
                    }
                }
            }
            if (!success) {
                SyledexLog.d(TAG, "AE mode is not set");
            }
        } catch (IllegalArgumentException e) {
            SyledexLog.d(TAG, "AE mode is not set: " + e.getMessage());
        }
    }
}
