/*
 * Runs an Android camera2 device as a live preview and hands its YUV frames to a frame callback.
 * open() reads the camera's characteristics, picks a preview size and posts openCamera() to the
 * view; the device callback then builds a session with two outputs, the view's surface and an
 * ImageReader, and starts a repeating request from one shared request builder. Flash, zoom,
 * exposure, metering and focus methods each write into that builder and resubmit it, so whatever
 * was last written stays in every later request. Camera callbacks run on a dedicated handler
 * thread, exposure cycling on mainHandler, and focus triggers on a Timer thread. close() releases
 * reader, session, device and thread and nulls the fields that the other methods test before
 * acting.
 */
package camera;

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
import android.util.Log;
import android.util.Range;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.syledex.SyledexLog;
import com.syledex.cameramanager.BKDAutoFitSurfaceView;
import com.syledex.cameramanager.SurfaceSizeChooser;
import com.syledex.exceptions.SyledexException;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

/**
 * captureSession, requestBuilder, cameraHandler and previewRunning are package-visible because
 * AutoFocusTask and AutoFocusCallback read and write them directly.
 */
class Camera2Controller extends CameraController {
    static final String TAG = "Camera2Controller";

    private final CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private ImageReader imageReader;
    /**
     * Null until onConfigured runs, and again after close() or a rebuild in configureSize; most
     * setters return early while it is null.
     */
    CameraCaptureSession captureSession;
    private final int imageFormat;
    /**
     * One builder serves every request of a session, so each value set on it persists into every
     * later build(); the auto-focus classes edit it under the controller's lock.
     */
    CaptureRequest.Builder requestBuilder;
    private CameraCharacteristics characteristics;

    /**
     * Delivers device, session, image and capture callbacks; created on demand by
     * startCameraThread and discarded by stopCameraThread.
     */
    private HandlerThread cameraThread;
    Handler cameraHandler;

    /**
     * True from a successful startPreview until stopPreview; it decides whether frames reach the
     * callback and whether setters replace the repeating request or send a single capture.
     */
    boolean previewRunning;

    /**
     * Filled once by loadAfModes and read by scheduleAutoFocus to choose between continuous focus
     * and timed AUTO scans.
     */
    private boolean continuousAfSupported = false;
    private boolean autoAfSupported = false;

    /**
     * Compensation range in integer steps taken from CONTROL_AE_COMPENSATION_RANGE; both stay 0
     * when the device reports no range.
     */
    private float minExposure = 0;
    private float maxExposure = 0;

    /**
     * Created with no looper argument, so it runs on the looper of the thread that constructs the
     * controller; it carries the exposure-cycling runnable.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Only stores references; no camera access happens until open(). The callbacks are held
     * weakly, so each use calls get() and skips the call when the callback is gone.
     */
    Camera2Controller(CameraManager cameraManager,
                    String cameraId,
                    WeakReference<SyledexPreviewFramesCallback> previewCallbackRef,
                    WeakReference<CameraCallback> cameraCallbackRef) {
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
        // The same format is passed both to the size chooser in configureSize and to the
        // ImageReader in createCaptureSession.
        this.imageFormat = ImageFormat.YUV_420_888;
        this.previewCallbackRef = previewCallbackRef;
        this.cameraCallbackRef = cameraCallbackRef;
    }

    private int frameCounter = 0;
    private boolean ready = true;


    /**
     * hasFlash and setFlashEnabled depend on this value; setFlashEnabled does nothing while it is
     * false.
     */
    private void loadFlashInfo() {
        try {
            CameraCharacteristics chars = characteristics;
            if (chars != null) {
                flashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "FlashInfo is not available: " + ex.getMessage());
        }
    }

    /**
     * Steps compensation through a 12-entry cycle, one entry every 500 ms, so a full cycle takes 6
     * s. The runnable reposts itself with no end condition; only removeCallbacksAndMessages in
     * close() stops it, or here, so that a new session restarts the cycle instead of adding one.
     */
    private void startExposureCycling() {
        // Define the sequence of exposure compensation values.
        double[] values = new double[]{0, 0, 0, -1, -2, -1, 0, 0, 0, 2, 4, 2};

        // Use an array to wrap the index so it can be modified inside the runnable.
        int[] index = new int[]{0};

        mainHandler.removeCallbacksAndMessages(null);

        // Values the device cannot take are rejected by applyExposureCompensation, so on a -2..2
        // range the entry 4 leaves the previous compensation in place for that 500 ms tick while
        // the index still advances, wrapping from 11 to (11 + 1) % 12 = 0.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set the exposure compensation using the current value from the sequence.
                applyExposureCompensation((float) values[index[0]]);
                // Update the index to point to the next value in the sequence, using modulo to loop back to the start.
                index[0] = (index[0] + 1) % values.length;
                // Reschedule the task to run again after 500 milliseconds.
                mainHandler.postDelayed(this, 500);
            }
        }, 500); // Initial delay before the first execution.
    }

    /**
     * Must run after characteristics is loaded. A range of -12..12 gives minExposure -12 and
     * maxExposure 12; with no range both stay 0 and setExposureCompensation then returns without
     * applying anything.
     */
    private void loadExposureRange() {
        try {
            CameraCharacteristics chars = characteristics;
            if (chars != null) {
                Range<Integer> range = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                if (range != null) {
                    minExposure = range.getLower();
                    maxExposure = range.getUpper();
                }
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "Exposure range is not available: " + ex.getMessage());
        }
    }

    /**
     * Maximum digital zoom ratio; 4.0, for example, lets setZoom crop the sensor to a quarter of
     * its width, and setZoom ignores all calls while the value is below 1.
     */
    private void loadMaxZoom() {
        try {
            CameraCharacteristics chars = characteristics;
            if (chars != null) {
                maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "Max zoom is not available: " + ex.getMessage());
        }
    }

    /**
     * Only CONTINUOUS_PICTURE and AUTO are looked for; other reported modes are ignored, and a
     * missing list leaves both flags false.
     */
    private void loadAfModes() {
        try {
            CameraCharacteristics chars = characteristics;
            if (chars != null) {
                int[] focusModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (focusModes != null) {
                    for (int mode : focusModes) {
                        if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                            continuousAfSupported = true;
                        } else if (mode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                            autoAfSupported = true;
                        }
                    }
                }
            }
        } catch (IllegalArgumentException ex) {
            SyledexLog.d(TAG, "AFModes are not available: " + ex.getMessage());
        }
    }

    /**
     * Creates the thread and handler only when missing, so repeated opens reuse them; the thread
     * is started before getLooper so the handler has a running looper.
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
     * quitSafely lets messages already due run before the looper ends; nulling both fields makes
     * the next startCameraThread build a fresh thread.
     */
    private void stopCameraThread() {
        if (cameraThread != null) {
            cameraThread.quitSafely();
        }
        cameraThread = null;
        cameraHandler = null;
    }

    /**
     * Opening is asynchronous: the outcome arrives on cameraHandler through the state callback.
     * onOpened continues to createCaptureSession, while a disconnect, an error or an exception
     * from openCamera each close the controller and report onCameraFailedToOpen.
     */
    private void openCamera() {
        startCameraThread();
        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    // Stored before createCaptureSession because that method reads the field to
                    // create the session.
                    Camera2Controller.this.cameraDevice = cameraDevice;
                    Camera2Controller.this.createCaptureSession();
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    // The device is stored so that close() below releases it.
                    Camera2Controller.this.cameraDevice = cameraDevice;
                    Camera2Controller.this.close();
                    SyledexLog.e(TAG, "Camera has been disconnected");
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen("Camera has been disconnected");
                    }
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    Camera2Controller.this.cameraDevice = cameraDevice;
                    Camera2Controller.this.close();
                    // Error codes not matched by the switch keep the text "Unknown".
                    String errorMsg = "Unknown";
                    switch (error) {
                        case ERROR_CAMERA_IN_USE:
                            errorMsg = "Camera in use";
                            break;
                        case ERROR_MAX_CAMERAS_IN_USE:
                            errorMsg = "Maximum cameras in use";
                            break;
                        case ERROR_CAMERA_DISABLED:
                            errorMsg = "Device policy";
                            break;
                        case ERROR_CAMERA_DEVICE:
                            errorMsg = "Fatal (device)";
                            break;
                        case ERROR_CAMERA_SERVICE:
                            errorMsg = "Fatal (service)";
                            break;
                    }
                    SyledexLog.e(TAG, "Camera error: " + errorMsg);
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen("Camera error: " + errorMsg);
                    }
                }
            }, cameraHandler);
        } catch (IllegalArgumentException | SecurityException | CameraAccessException ex) {
            // close() also stops the camera thread that startCameraThread created just above.
            close();
            SyledexLog.e(TAG, ex.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(ex.getMessage());
            }
        }
    }

    /**
     * Needs cameraDevice, previewSize and previewTarget set. It builds the reader, then asks the
     * device for a session over both surfaces; the request builder and the repeating request are
     * created only once the session is configured.
     */
    private void createCaptureSession() {
        try {
            // At most four images can be held at once; when a callback is present the image is
            // passed on unclosed, so closing it is left to the callback, and images kept open
            // count against this limit.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), imageFormat, 4);

            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (reader != null) {
                        Image image = null;
                        try {
                            // acquireLatestImage skips to the newest image, so a slow consumer
                            // sees dropped frames instead of a backlog.
                            image = reader.acquireLatestImage();
                            if (image != null) {
                                if (previewRunning) {
                                    SyledexPreviewFramesCallback previewCallback = previewCallbackRef.get();
                                    if (previewCallback != null) {
                                        previewCallback.previewFrameReceived(null, image.getWidth(), image.getHeight(), image.getFormat(), image);
                                    }
                                    else {
                                        image.close();
                                    }
                                }
                                else {
                                    image.close();
                                }
                            }
                        }
                        catch (IllegalStateException ex) {
                            // Acquiring can throw once too many images are held; an image already
                            // acquired is closed so its slot is freed.
                            if (image != null) {
                                image.close();
                            }
                            SyledexLog.d(TAG, "preview image is skipped: " + ex.getMessage());
                        }
                    }
                }
            }, cameraHandler);

            // Both outputs must be part of the session for the request targets added in
            // onConfigured to be valid.
            List<Surface> surfaces = Arrays.asList(
                    previewTarget.getHolder().getSurface(),
                    imageReader.getSurface()
            );

            // Configuration also completes asynchronously, with onConfigured or onConfigureFailed
            // delivered on cameraHandler.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        // A new builder from the preview template starts each session, so flash,
                        // zoom and AF mode written to the previous builder are not carried over;
                        // startPreview reapplies pending flash and zoom.
                        requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        requestBuilder.addTarget(previewTarget.getHolder().getSurface());
                        requestBuilder.addTarget(imageReader.getSurface());
                        // Assigned before the exposure steps below because setExposureCompensation
                        // resubmits through captureSession and returns early while it is null.
                        captureSession = session;
                        applyCaptureSettings();

                        // NaN marks that no compensation level has been stored, so nothing is
                        // reapplied.
                        if (exposureEnabled && !Float.isNaN(exposureCompensation)) {
                            setExposureCompensation(exposureCompensation);
                        }

                        if (exposureCycling) {
                            startExposureCycling();
                        }

                        // onCameraReady is called before the first repeating request is submitted
                        // on the next line.
                        CameraCallback cameraCallback = cameraCallbackRef.get();
                        if (cameraCallback != null) {
                            cameraCallback.onCameraReady();
                        }
                        // Frames start flowing here, but previewRunning stays false until
                        // startPreview, so images reaching the reader are closed without being
                        // delivered.
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    }
                   catch (IllegalArgumentException | CameraAccessException | IllegalStateException ex) {
                        close();
                        SyledexLog.e(TAG, "CaptureSession is not created: " + ex.getMessage());
                        CameraCallback cameraCallback = cameraCallbackRef.get();
                        if (cameraCallback != null) {
                            cameraCallback.onCameraFailedToOpen("CaptureSession is not created: " + ex.getMessage());
                        }
                    }

                    // Metering is applied after the repeating request exists; setMeteringRegion
                    // adds AE regions to the builder and resubmits it.
                    if (exposureEnabled) {
                        setMeteringRegion();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    // Stored so that close() releases the session that failed to configure.
                    captureSession = cameraCaptureSession;
                    close();
                    SyledexLog.e(TAG, "CaptureSession configuration failed");
                    CameraCallback cameraCallback = cameraCallbackRef.get();
                    if (cameraCallback != null) {
                        cameraCallback.onCameraFailedToOpen("CaptureSession configuration failed");
                    }
                }

            }, cameraHandler);
        }
        catch (IllegalArgumentException | CameraAccessException | IllegalStateException ex) {
            // Reached when the reader, the surfaces or createCaptureSession throw, before any
            // session callback runs.
            close();
            SyledexLog.e(TAG, "CaptureSession is not created: " + ex.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen("CaptureSession is not created: " + ex.getMessage());
            }
        }
    }

    /**
     * Writes device-dependent defaults into the builder without submitting anything. Each
     * feature's lookup sits in its own try block so a missing key skips only that feature.
     */
    private void applyCaptureSettings() {
        if (requestBuilder != null && characteristics != null) {
            //Distortion correction
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Distortion correction keys exist only from API 28. HIGH_QUALITY is searched for
                // first and FAST only if it is absent, in two passes, so the order of the reported
                // modes does not matter.
                boolean distortionCorrected = false;
                try {
                    int[] correctionModes = characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
                    if (correctionModes != null) {
                        for (int mode : correctionModes) {
                            if (mode == CaptureRequest.DISTORTION_CORRECTION_MODE_HIGH_QUALITY) {
                                distortionCorrected = true;
                                requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, mode);
                                break;
                            }
                        }
                        if (!distortionCorrected) {
                            for (int mode : correctionModes) {
                                if (mode == CaptureRequest.DISTORTION_CORRECTION_MODE_FAST) {
                                    distortionCorrected = true;
                                    requestBuilder.set(CaptureRequest.DISTORTION_CORRECTION_MODE, mode);
                                    break;
                                }
                            }
                        }
                    }
                    if (!distortionCorrected) {
                        SyledexLog.d(TAG, "DistortionCorrection is not set");
                    }
                }
                catch (IllegalArgumentException ex) {
                    SyledexLog.d(TAG, "DistortionCorrection is not set: " + ex.getMessage());
                }
            }

            //Video stabilization
            boolean videoStabilized = false;
            try {
                // Optical stabilization is preferred; when one kind is switched on the other is
                // set OFF, so at most one of the two is enabled.
                int[] oisModes = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
                if (oisModes != null) {
                    for (int mode : oisModes) {
                        if (mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                            videoStabilized = true;
                            requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
                            requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
                            break;
                        }
                    }
                }
                if (!videoStabilized) {
                    int[] eisModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
                    if (eisModes != null) {
                        for (int mode : eisModes) {
                            if (mode == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
                                videoStabilized = true;
                                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
                                requestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
                                break;
                            }
                        }
                    }
                }
                if (!videoStabilized) {
                    SyledexLog.d(TAG, "Video stabilization is not set");
                }
            }
            catch (IllegalArgumentException ex) {
                SyledexLog.d(TAG, "Video stabilization is not set" + ex.getMessage());
            }

            try {
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Minimum frame duration in nanoseconds converted to seconds: 50,000,000 ns gives
                // 0.05 s and 20 fps; 16,666,666 ns gives 60 fps, which the next lines cap at 30. A
                // duration of 0 falls back to 30, and the equal bounds of the range fix the frame
                // rate.
                double duration = map.getOutputMinFrameDuration(SurfaceHolder.class, previewSize) / 1.0E9;
                int fps = duration > 0 ? (int)(1.0 / duration) : 30;
                fps = Math.min(fps, 30);
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(fps, fps));
                SyledexLog.i(TAG, "FPS range: " + fps);
            }
            catch (IllegalArgumentException | NullPointerException ex) {
                SyledexLog.d(TAG, "FpsRange is not set: " + ex.getMessage());
            }

            // CONTROL_MODE_AUTO makes the device use the individual AE, AF and AWB mode settings
            // written to the builder.
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

            boolean aeMode = false;
            try {
                int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                if (aeModes != null) {
                    for (int mode : aeModes) {
                        if (mode == CaptureRequest.CONTROL_AE_MODE_ON) {
                            aeMode = true;
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            break;
                        }
                    }
                }
                if (!aeMode) {
                    SyledexLog.d(TAG, "AE mode is not set");
                }
            }
            catch (IllegalArgumentException ex) {
                SyledexLog.d(TAG, "AE mode is not set: " + ex.getMessage());
            }
        }
    }

    /**
     * Everything up to configureSize runs on the caller's thread, and characteristics must be
     * loaded first because each loader reads that field. configureSize throws when the view has no
     * display, leading to close() and onCameraFailedToOpen; openCamera is posted so it runs later
     * on the view's thread.
     */
    @Override
    public void open(BKDAutoFitSurfaceView target) {
        super.open(target);
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            loadMaxZoom();
            loadFlashInfo();
            loadAfModes();
            loadExposureRange();
            configureSize();
            target.post(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            });
        }
        catch (CameraAccessException | IllegalArgumentException | SyledexException ex) {
            close();
            SyledexLog.e(TAG, ex.getMessage());
            CameraCallback cameraCallback = cameraCallbackRef.get();
            if (cameraCallback != null) {
                cameraCallback.onCameraFailedToOpen(ex.getMessage());
            }
        }
    }

    /**
     * Each step checks for null, so calling close() again or on a half-opened controller skips
     * parts already released. stopPreview(true) runs first, while the session still exists,
     * stopping the repeating request and auto-focus without resetting flash or zoom; removing
     * mainHandler's callbacks ends exposure cycling.
     */
    @Override
    public void close() {
        stopPreview(true);

        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = null;
        requestBuilder = null;

        if (captureSession != null) {
            captureSession.close();
        }
        captureSession = null;

        if (cameraDevice != null) {
            cameraDevice.close();
        }
        cameraDevice = null;
        previewTarget = null;
        stopCameraThread();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Pending flash and zoom are applied before the repeating request is built so it carries them;
     * with previewRunning still false they go out as single captures. scheduleAutoFocus runs only
     * after previewRunning is true because it checks that flag.
     */
    @Override
    public void startPreview() {
        if (pendingFlash != flashOn) {
            setFlashEnabled(pendingFlash);
        }
        if (pendingZoom != zoomLevel) {
            setZoom(pendingZoom);
        }

        if (captureSession != null) {
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                previewRunning = true;
                scheduleAutoFocus();
            }
            catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                SyledexLog.e(TAG, "Preview is not started: " + ex.getMessage());
            }
        }
    }

    /**
     * previewRunning is cleared before stopRepeating so the reader stops delivering frames. With
     * isClosing false the torch goes off and zoom returns to 1 through single captures, since
     * previewRunning is already false; with isClosing true both are left as they are.
     */
    @Override
    public void stopPreview(boolean isClosing) {
        if (captureSession != null) {
            try {
                previewRunning = false;
                cancelAutoFocus();
                captureSession.stopRepeating();
            }
            catch (CameraAccessException | IllegalStateException ex) {
                SyledexLog.e(TAG, "Preview is not stopped: " + ex.getMessage());
            }

            if (!isClosing) {
                if (flashOn) {
                    setFlashEnabled(false);
                }
                if (zoomLevel != 1) {
                    setZoom(1);
                }
            }
        }
    }

    /**
     * Chooses a preview size bounded by the screen size and fixes the surface buffers to it. When
     * a session already exists, reader, builder and session are discarded and rebuilt, because the
     * reader's size is fixed at creation; without a view or display it throws.
     */
    @Override
    public void configureSize() throws SyledexException {
        if (previewTarget != null && previewTarget.getDisplay() != null) {
            Display display = previewTarget.getDisplay();
            previewSize = SurfaceSizeChooser.chooseOptimalSize(display, characteristics, SurfaceHolder.class, imageFormat, new SurfaceSizeChooser.SizeBound(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight()));
            previewTarget.getHolder().setFixedSize(previewSize.getWidth(), previewSize.getHeight());
            super.configureSize();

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
        else {
            throw new SyledexException("Surface view is not attached yet");
        }
    }

    @Override
    public boolean hasFlash() {
        return flashAvailable;
    }

    /**
     * Does nothing before a session is configured or when no flash is reported, and flashOn is
     * updated only then. TORCH keeps the light on across frames; a running preview gets a new
     * repeating request, otherwise a single capture is sent.
     */
    @Override
    public void setFlashEnabled(boolean flashOn) {
        if (requestBuilder != null && flashAvailable) {
            try {
                this.flashOn = flashOn;
                requestBuilder.set(CaptureRequest.FLASH_MODE,
                        flashOn ? CaptureRequest.FLASH_MODE_TORCH
                                : CaptureRequest.FLASH_MODE_OFF);


                if (previewRunning) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                }
                else {
                    captureSession.capture(requestBuilder.build(), null, cameraHandler);
                }
            }
            catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                SyledexLog.d(TAG, "Flash state can't be changed: " + ex.getMessage());
            }
        }
    }

    /**
     * Used by exposure cycling. Values outside the compensation range are rejected rather than
     * clamped, unlike setExposureCompensation, and the level is truncated to whole steps, so 1.7
     * becomes 1. It does not store the level in exposureCompensation.
     */
    public void applyExposureCompensation(float exposureCompensation) {
        try {
            // Check if the camera supports manual exposure compensation.
            int[] availableModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (availableModes == null || availableModes.length == 0) {
                Log.e(TAG, "Exposure compensation not supported.");
                return;
            }

            // Get the exposure compensation range from the camera characteristics.
            Range<Integer> compensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            if (compensationRange == null) {
                Log.e(TAG, "Exposure compensation range not available.");
                return;
            }

            int minExposureCompensation = compensationRange.getLower();
            int maxExposureCompensation = compensationRange.getUpper();
            if (exposureCompensation < minExposureCompensation || exposureCompensation > maxExposureCompensation) {
                Log.e(TAG, "Exposure compensation value out of range.");
                return;
            }
            // Read once: configureSize and close() may clear both fields meanwhile.
            CaptureRequest.Builder builder = requestBuilder;
            CameraCaptureSession session = captureSession;
            if (builder == null || session == null) {
                return;
            }
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)exposureCompensation);
            session.setRepeatingRequest(builder.build(), null, cameraHandler);
        }
        catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Stores the level first so onConfigured can reapply it once a session exists, then clamps:
     * with a range of -2..2, 5 becomes 2 and -3.6 becomes -2. The cast truncates toward zero, so
     * -1.5 applies as -1; it returns early when either stored bound is 0.
     */
    public void setExposureCompensation(float level) {
        exposureCompensation = level;

        if (cameraDevice == null || minExposure == 0 || maxExposure == 0) {
            return;
        }

        float exposure = level;
        if (exposure > maxExposure) {
            exposure = maxExposure;
        }
        if (exposure < minExposure) {
            exposure = minExposure;
        }

        CaptureRequest.Builder builder;
        CameraCaptureSession session;
        try {
            builder = requestBuilder;
            if (builder == null) {
                return;
            }

            session = captureSession;
            if (session == null) {
                return;
            }

            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)exposure);
            session.setRepeatingRequest(builder.build(), null, cameraHandler);
        } catch(Exception ex) {
            try {
                ex.printStackTrace();
            } catch(Exception exception) {
                Log.e("exposure compensation", exception.getLocalizedMessage());
            }
        }
    }


    /**
     * Puts one AE metering rectangle at the centre of the active array. It reads characteristics
     * fresh from the manager instead of using the cached field.
     */
    public void setMeteringRegion() {
        if(cameraDevice == null) {
            return;
        }

        CameraCharacteristics characteristics;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch(CameraAccessException| IllegalArgumentException ex) {
            ex.printStackTrace();

            return;
        }

        Integer regions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);

        // A count of 0 means the device takes no AE regions, and nothing is changed.
        boolean regionsSupported = regions >= 1;
        if(regionsSupported) {
            Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            //Camera position (0,0) is in the top-left.
            //Make a metering rectangle in the middle of the sensor:
            int height = (int) (sensorSize.height() * 0.5f);
            int width =(int) (sensorSize.width() * 0.5f);
            Integer sensorRotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            if(sensorRotation != 0 && sensorRotation != 180) {
                int temp = height;
                height = width;
                width = temp;
            }

            // Worked case: a 4000x3000 array with orientation 90 gives half sizes 2000 and 1500,
            // swapped to width 1500 and height 2000; 5% of the smaller is 75, so the rectangle
            // starts at (1925, 1425) and is 150 by 150, centred on (2000, 1500).
            int meteringRectangleSize = (int)(0.05f * Math.min(width, height));

            // Metering regions are in active array coordinates, which do not turn with the sensor
            // orientation, so the centre of the array is used either way.
            int regionLeft = Math.max((int) (sensorSize.width() * 0.5f) - meteringRectangleSize, 0);
            int regionTop = Math.max((int) (sensorSize.height() * 0.5f) - meteringRectangleSize, 0);
            int regionWidth = meteringRectangleSize * 2;
            int regionHeight = meteringRectangleSize * 2;

            // METERING_WEIGHT_MAX is 1000, so the region is weighted 999.
            MeteringRectangle regionOfInterest = new MeteringRectangle(regionLeft, regionTop, regionWidth, regionHeight, MeteringRectangle.METERING_WEIGHT_MAX - 1);

            // The regions are written into the shared builder and so stay in every later request
            // of this session.
            if (requestBuilder != null && captureSession != null) {
                try {
                    //Apply the metering properties to the capture request:
                    requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{regionOfInterest});
                    // request a new frame with the updated options
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);

                } catch (Exception ex) {
                    Log.e("exposure compensation", ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Only stores the flag; onConfigured reads it, so a change takes effect when the next session
     * is configured.
     */
    @Override
    public void setExposureEnabled(boolean enabled) {
        exposureEnabled = enabled;
    }

    /**
     * Only stores the flag; onConfigured starts cycling from it, so it takes effect with the next
     * configured session.
     */
    @Override
    public void setExposureCycling(boolean enabled) {
        exposureCycling = enabled;
    }

    /**
     * Zooms digitally by cropping the centre of the active array after clamping the level to
     * 1..maxZoom. For a 4000x3000 array at level 2 the crop is 2000x1500 at (1000, 750), giving
     * the rectangle (1000, 750, 3000, 2250).
     */
    @Override
    public void setZoom(float level) {
        if (requestBuilder == null || captureSession == null || maxZoom < 1) {
            return;
        }
        if (level > maxZoom) {
            level = maxZoom;
        }
        else if (level < 1) {
            level = 1;
        }
        try {
            zoomLevel = level;
            Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int cropWidth = (int) Math.floor(sensorRect.width() / level);
            int cropHeight = (int) Math.floor(sensorRect.height() / level);
            int cropLeft = (sensorRect.width() - cropWidth) / 2;
            int cropTop = (sensorRect.height() - cropHeight) / 2;
            cropLeft = (cropLeft < 0) ? 0 : cropLeft;
            cropTop = (cropTop < 0) ? 0 : cropTop;
            Rect cropRect = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);

            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRect);
            if (previewRunning) {
                captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
            }
            else {
                captureSession.capture(requestBuilder.build(), null, cameraHandler);
            }
        }
        catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
            SyledexLog.d(TAG, "Zoom can't be changed: " + ex.getMessage());
        }
    }

    /**
     * autoFocusDelay 0 means continuous focus is tried first; if supported the mode is switched
     * and the method returns. Otherwise the delay becomes 2500 and the code falls through to AUTO
     * mode and a Timer that triggers scans. Calls while no session exists, or while preview is
     * stopped, do nothing.
     */
    public void scheduleAutoFocus() {
        if (requestBuilder != null && captureSession != null && previewRunning) {
            if (autoFocusDelay == 0) {
                int focusMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
                // Already continuous: the current repeating request keeps focusing, so nothing
                // more is needed.
                if (focusMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                    return;
                }
                try {
                    if (continuousAfSupported) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                        return;
                    }
                    else {
                        SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not supported");
                        // A non-zero delay makes later calls skip the continuous branch and go
                        // straight to AUTO.
                        autoFocusDelay = 2500;
                    }
                }
                catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                    autoFocusDelay = 2500;
                    SyledexLog.d(TAG, "FOCUS_MODE_CONTINUOUS_PICTURE is not set: " + ex.getMessage());
                }
            }

            if (autoAfSupported) {
                int focusMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
                if (focusMode != CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    try {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                    }
                    catch (CameraAccessException | IllegalStateException | IllegalArgumentException ex) {
                        SyledexLog.d(TAG, "FOCUS_MODE_AUTO is not set: " + ex.getMessage());
                    }
                }
            }

            // Read again because the block above may have changed the mode or failed to; the timer
            // starts only when AUTO is in effect and no timer exists, so repeated calls do not
            // stack timers.
            int focusMode = requestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            if (focusMode == CaptureRequest.CONTROL_AF_MODE_AUTO && autoFocusTimer == null) {
                autoFocusTimer = new Timer(cameraThread.getName());
                // The first task runs at once; the period is at least 1500 ms, so a delay of 2500
                // gives 2500 and a delay of 1000 gives 1500. The task runs on the Timer's own
                // thread, which is why it locks the controller while editing the builder.
                autoFocusTimer.schedule(new AutoFocusTask(this), 0, Math.max(autoFocusDelay, 1500));
            }
        }
    }
}
