package com.syledex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;

import camera.CameraController;
import camera.CameraControllerFactory;
import state.BarkoderState;
import overlay.OverlayView;
import feedback.AnimationListenerAdapter;
import feedback.BeepPlayer;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Camera preview view that moves through BarkoderState values: not ready, requesting permission,
 * opening, ready, preview active, decoding active. The surface lifecycle opens and closes the
 * camera, and requests made early are held as pending flags or callbacks until the camera reports
 * back.
 */
public class SyledexView 
    extends RelativeLayout 
    implements SurfaceHolder.Callback, 
               SyledexPreviewFramesCallback,
               CameraCallback {
    
    private static final String TAG = SyledexView.class.getSimpleName();
    
    private Handler mainHandler;
    
    // Camera state
    private CameraController cameraController;
    private BarkoderState state;
    private boolean startCameraPending;
    private boolean startScanningPending;
    
    // Preview and overlay
    private PreviewContainer previewContainer;
    private OverlayView overlayView;
    private ViewGroup contentView;
    
    // Zoom gesture
    private ScaleGestureDetector scaleDetector;
    
    // Feedback
    private BeepPlayer beepPlayer;
    private Vibrator vibrator;
    
    // Config & results
    public SyledexConfig config;
    private ArrayList<TypedPair<Date, String>> recentDecodes;
    private boolean forceLegacyCamera;
    
    // Callbacks
    private SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    private SoftReference<SyledexPerformanceCallback> performanceCallbackRef;
    private SoftReference<CameraCallback> cameraCallbackRef;
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    
    // Inner listeners
    private ImageResultListener previewResultListener;
    private ImageDecodedListener imageResultListener;
    private PerformanceMonitor performanceTimer;

    public SyledexView(Context context) {
        this(context, null);
    }

    public SyledexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyledexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        // The legacy flag must be read before initialize, because initialize passes it to the
        // factory that picks the camera controller.
        try (TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SyledexView, 0, 0)) {
            try {
                forceLegacyCamera = a.getBoolean(R.styleable.SyledexView_forceLegacyCameraEnabled, false);
            } catch (RuntimeException ex) {
                forceLegacyCamera = false;
                SyledexLog.d(TAG, "forceLegacyCameraEnabled attribute: " + ex.getLocalizedMessage());
            }
        }
        initialize(context, attrs);
    }
    
    public SyledexView(Context context, boolean forceLegacyCameraEnabled) {
        super(context);
        forceLegacyCamera = forceLegacyCameraEnabled;
        initialize(context, null);
    }

    private void initialize(Context context, AttributeSet attrs) {
        mainHandler = new Handler(Looper.getMainLooper());
        state = BarkoderState.CAMERA_NOT_READY;
        // The controller must exist before setAttributeValuesOrDefault below, whose zoom and flash
        // setters call it. With the state CAMERA_NOT_READY those setters store initial values
        // rather than live ones.
        cameraController = CameraControllerFactory.create(
                context, 
                forceLegacyCamera, 
                this, 
                this);
        startCameraPending = false;
        startScanningPending = false;
        
        setAttributeValuesOrDefault(attrs);
        
        previewContainer = new PreviewContainer(context);
        previewContainer.setVisibility(View.INVISIBLE);
        // Returning true consumes every touch, so the scale detector sees each gesture from its
        // first event. The detector is assigned further down, before any touch can arrive.
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent view) {
                scaleDetector.onTouchEvent(view);
                return true;
            }
        });
        SurfaceHolder previewSurfaceHolder = previewContainer.getSurfaceView().getHolder();
        previewSurfaceHolder.addCallback(this);
        this.addView(previewContainer);
        
        // The content view is only known when the context is an Activity. Otherwise the
        // layout-change listener is never registered, and orientation changes do not refresh the
        // preview size.
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            this.contentView = activity.findViewById(android.R.id.content);
        }

        scaleDetector = new ScaleGestureDetector(context, 
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                    if (config != null) {
                        if (config.isPinchToZoomEnabled() && isScanningActive()) {
                            float scale = scaleGestureDetector.getScaleFactor();
                            // The new zoom is the current zoom times the incremental gesture
                            // factor, for example 2.0 × 1.1 = 2.2. A result outside [1, max] is
                            // ignored rather than clamped.
                            float zoomFander = cameraController.getZoomFactor() * scale;

                            if (zoomFander >= 1 && zoomFander <= cameraController.getMaxZoomFactor()) {
                                if (zoomFander != cameraController.getZoomFactor()) {
                                    cameraController.setZoomFactor(zoomFander);
                                }
                            }
                        }
                    }
                    // Returning true even when the zoom was ignored makes the detector reset its
                    // baseline, so rejected movement is dropped rather than accumulated.
                    return true;
                }
            });
        
        overlayView = new OverlayView(previewContainer);
        
        Context appContext = context.getApplicationContext();
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        
        recentDecodes = new ArrayList<TypedPair<Date, String>>();
        
        previewResultListener = new ImageResultListener(new SoftReference<SyledexView>(this));
        imageResultListener = new ImageDecodedListener(new SoftReference<SyledexView>(this));
    }
    
    private void setAttributeValuesOrDefault(AttributeSet attrs) {
        if(attrs != null) {
            try (TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.SyledexView, 0, 0)) {
                try {
                    float zoomFactor = a.getFloat(R.styleable.SyledexView_zoomFactor, 1);
                    this.setZoomFactor(zoomFactor);
                } catch (RuntimeException ex) {
                    this.setZoomFactor(1);
                    SyledexLog.d(TAG, "ZoomFactor attribute: " + ex.getLocalizedMessage());
                }
                try {
                    boolean flashEnabled = a.getBoolean(R.styleable.SyledexView_flashEnabled, false);
                    this.setFlashEnabled(flashEnabled);
                } catch (RuntimeException ex) {
                    this.setFlashEnabled(false);
                    SyledexLog.d(TAG, "FlashEnabled attribute: " + ex.getLocalizedMessage());
                }
            }
        } else {
            this.setZoomFactor(1);
            this.setFlashEnabled(false);
        }
    }
    
    
    private boolean isCameraReady() {
        return this.state == BarkoderState.CAMERA_READY;
    }
    
    private boolean isScanningActive() {
        return this.state == BarkoderState.PREVIEW_ACTIVE || this.state == BarkoderState.DECODING_ACTIVE;
    }
    
    private boolean isCameraUsable() {
        return isCameraReady() || isScanningActive();
    }
    
    public boolean isForceLegacyCameraEnabled() {
        return this.forceLegacyCamera;
    }
    
    public void setPreviewFramesCallback(SyledexPreviewFramesCallback callback) {
        this.previewFramesCallbackRef = new SoftReference<SyledexPreviewFramesCallback>(callback);
    }

    public void setPerformanceCallback(SyledexPerformanceCallback callback) {
        this.performanceCallbackRef = new SoftReference<SyledexPerformanceCallback>(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        SyledexLog.i(TAG, "surfaceCreated: " + surfaceHolder);
        // The beep player's lifetime follows the surface: it is created here and released in
        // surfaceDestroyed.
        this.beepPlayer = new BeepPlayer();

        // Without permission nothing opens here; the camera is opened later from the permission
        // result callback.
        if(PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            openCamera();
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
        SyledexLog.i(TAG, "surfaceChanged: " + surfaceHolder + " " + w + " x " + h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SyledexLog.i(TAG, "surfaceDestroyed: " + surfaceHolder);
        // The state is reset first, so stopScanning below only clears the duplicate history and
        // the performance timer. The camera is then closed directly.
        this.state = BarkoderState.CAMERA_NOT_READY;
        if(this.contentView != null)
            this.contentView.removeOnLayoutChangeListener(layoutChangeListener);
        this.stopScanning();

        cameraController.closeCamera();
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                previewContainer.setVisibility(View.INVISIBLE);
            }
        });
        
        this.beepPlayer.release();
    }
    
    @Override
    public void onCameraReady() {
        SyledexLog.i(TAG, "Camera is ready");
        // The state must be CAMERA_READY before resumePendingRequest, which only starts pending
        // work when the camera is ready.
        this.state = BarkoderState.CAMERA_READY;
        resumePendingRequest();
        
        if(this.cameraCallbackRef != null) {
            this.mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The callback is looked up when the runnable runs, so a collected
                        // callback is skipped.
                        CameraCallback callback = cameraCallbackRef.get();
                        if(callback != null) {
                            callback.onCameraReady();
                        }
                    }
                });
        }
    }
    
    @Override
    public void onCameraFailedToOpen(String message) {
        SyledexLog.e(TAG, message);
        this.state = BarkoderState.CAMERA_NOT_READY;
        // Pending work is still resolved on failure. Flash and zoom requests get false and -1, and
        // the pending start flags are cleared without starting.
        resumePendingRequest();
        
        if(this.cameraCallbackRef != null) {
            this.mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        CameraCallback cb = cameraCallbackRef.get();
                        if(cb != null) {
                            cb.onCameraFailedToOpen(message);
                        }
                    }
                });
        }
    }
    
    public void setCameraCallback(CameraCallback cb) {
        this.cameraCallbackRef = new SoftReference<>(cb);
    }
    
    public BarkoderState getSyledexState() {
        return this.state;
    }
    
    /**
     * Answers at once when the camera is usable. Otherwise the callback is parked, and only one is
     * kept, so a later call replaces it. It is answered once the camera opens or fails, or
     * permission is denied, with -1 if the camera is still unusable.
     */
    public void getMaxZoomFactor(MaxZoomAvailableCallback callback) {
        if(PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            if(isCameraUsable()) {
                this.maxZoomCallbackRef = null;
                callback.onMaxZoomAvailable(this.cameraController.getMaxZoomFactor());
            } else {
                this.maxZoomCallbackRef = new SoftReference<MaxZoomAvailableCallback>(callback);
                openCamera();
            }
        } else {
            this.maxZoomCallbackRef = new SoftReference<MaxZoomAvailableCallback>(callback);
            requestCameraPermission();
        }
    }
    
    /**
     * While preview or decoding runs the zoom is applied live; otherwise it is stored and applied
     * when the camera starts.
     */
    public void setZoomFactor(float factor) {
        if(isScanningActive()) {
            this.cameraController.setZoomFactor(factor);
        } else {
            this.cameraController.setInitialZoomFactor(factor);
        }
    }
    
    /**
     * Same flow as getMaxZoomFactor; the parked callback gets false if the camera ends up
     * unusable.
     */
    public void isFlashAvailable(FlashAvailableCallback callback) {
        if(PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            if(isCameraUsable()) {
                this.flashCallbackRef = null;
                callback.onFlashAvailable(this.cameraController.isFlashAvailable());
            } else {
                this.flashCallbackRef = new SoftReference<>(callback);
                openCamera();
            }
        } else {
            this.flashCallbackRef = new SoftReference<>(callback);
            requestCameraPermission();
        }
    }

    
    public void setFlashEnabled(boolean enabled) {
        if(isScanningActive()) {
            this.cameraController.setFlashEnabled(enabled);
        } else {
            this.cameraController.setInitialFlashEnabled(enabled);
        }
    }
    
    public void setAutoFocusCenteredState(boolean state) {
        this.cameraController.setAutoFocusCenteredState(state);
    }

    public void setDynamicExposureState(boolean enabled) {
        this.cameraController.setDynamicExposureState(enabled);
    }

    /**
     * Does nothing if preview or decoding is already running. Every path that cannot start now
     * sets startCameraPending, so the start is retried from resumePendingRequest when the camera
     * next reports ready.
     */
    public void startCamera() {
        if(isScanningActive()) {
            /* already active, do nothing */
        } else if(!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            this.startCameraPending = true;
            requestCameraPermission();
        } else if(isCameraReady()) {
            // If camera resolution doesn't match the resolution set in config, update the resolution
            if(this.config != null && cameraController.getResolution() != this.config.getSyledexResolution()) {
                this.startCameraPending = true;
                // A resolution change restarts the camera, so the preview is started on the next
                // ready report rather than here.
                this.cameraController.setResolution(this.config.getSyledexResolution(), true);
            } else {
                this.state = BarkoderState.PREVIEW_ACTIVE;
                this.cameraController.startPreview();
            }
        } else {
            this.startCameraPending = true;
            openCamera();
        }
    }

    /**
     * Throws NullPointerException when config is unset. Each call outside DECODING_ACTIVE replaces
     * the result callback, even when the start is only made pending.
     */
    public void startScanning(SyledexResultCallback resultCallback) throws NullPointerException {
        if(this.config != null) {
            if(this.state == BarkoderState.DECODING_ACTIVE) {
                // already active, do nothing
            } else {
                this.resultCallbackRef = new SoftReference<>(resultCallback);

                if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                    this.startScanningPending = true;
                    requestCameraPermission();
                } else if (!isCameraReady() && this.state != BarkoderState.PREVIEW_ACTIVE) {
                    this.startScanningPending = true;
                    openCamera();
                } else if (isCameraReady() && cameraController.getResolution() != this.config.getSyledexResolution()) {
                    this.startScanningPending = true;
                    this.cameraController.setResolution(this.config.getSyledexResolution(), true);
                } else {
                    // startCamera moves CAMERA_READY to PREVIEW_ACTIVE first; only then is
                    // DECODING_ACTIVE set, which is the state in which frames are decoded.
                    this.startCamera();

                    this.state = BarkoderState.DECODING_ACTIVE;
                    if (config.isRegionOfInterestVisible()) {
                        overlayView.showRegionOfInterest(
                                config.getRegionOfInterest(),
                                config.getRoiLineColor(),
                                config.getRoiLineWidth(),
                                config.getRoiOverlayBackgroundColor(),
                                15);
                    }
                    if (config.isLocationInPreviewEnabled()) {
                        overlayView.showLocationOverlay();
                    }
                }
            }

            // The performance monitor is recreated on every call, including when decoding was
            // already active or the start is only pending.
            if(performanceCallbackRef != null) {
                stopPerformanceTimer();
                performanceTimer = new PerformanceMonitor(this.performanceCallbackRef);
            }
        } else {
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        }
    }
    
    public void stopScanning() {
        // A fresh list forgets recent decodes, so codes seen before the stop are reported again
        // after a restart.
        this.recentDecodes = new ArrayList<>();
        stopPerformanceTimer();
        if(isScanningActive()) {
            // PREVIEW_ACTIVE is set first so hidePreview stops the camera preview; hidePreview
            // then leaves the state at CAMERA_READY.
            this.state = BarkoderState.PREVIEW_ACTIVE;
            overlayView.hideRegionOfInterest();
            overlayView.hideLocationOverlay();
            hidePreview();
        }
    }
    
    /**
     * Unlike stopScanning, the preview keeps running and the overlays stay. Frames are only
     * forwarded, not decoded, until scanning starts again.
     */
    public void pauseScanning() {
        this.recentDecodes = new ArrayList<>();
        stopPerformanceTimer();
        if(isScanningActive()) {
            this.state = BarkoderState.PREVIEW_ACTIVE;
        }
    }
    
    private void openCamera() {
    	// Guards against a second open while one is in progress; the pending flags set by callers
    	// are still picked up by the first open.
    	if(state == BarkoderState.CAMERA_IS_OPENING) {
    		SyledexLog.i(TAG, "Camera is opening");
    		return;
    	}
        this.previewContainer.setVisibility(View.INVISIBLE);
        // A surface not yet attached to a display cannot be opened. The state stays unchanged, and
        // surfaceCreated calls this again later.
        if(this.previewContainer.getSurfaceView().getDisplay() != null) {
            this.state = BarkoderState.CAMERA_IS_OPENING;
            if(config != null) {
                cameraController.setResolution(config.getSyledexResolution(), false);
            }
            cameraController.openCamera(previewContainer.getSurfaceView());
            if(this.contentView != null) {
                // Removing before adding keeps the listener registered at most once across
                // repeated opens.
                this.contentView.removeOnLayoutChangeListener(layoutChangeListener);
                this.contentView.addOnLayoutChangeListener(layoutChangeListener);
            }
        }
    }
    
    private void requestCameraPermission() {
        // Repeated requests while the dialog is pending are dropped; their pending flags and
        // callbacks stay set for the single result.
        if(this.state == BarkoderState.REQUESTING_PERMISSION) {
            return;
        }
        this.state = BarkoderState.REQUESTING_PERMISSION;
        PermissionFragment.request(
                getContext(), 
                Manifest.permission.CAMERA, 
                new PermissionFragment.PermissionResultCallback() {
                    @Override
                    public void onResult(int grantResult) {
                        // Leaving REQUESTING_PERMISSION first lets openCamera run, and lets a
                        // later request ask again after a denial.
                        state = BarkoderState.CAMERA_NOT_READY;
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            openCamera();
                        } else {
                            // On denial, parked flash and zoom callbacks are answered with
                            // unusable values, and pending starts are dropped.
                            notifyPendingCallbacks();
                            startScanningPending = false;
                            startCameraPending = false;
                        }
                    }
                }
        );
    }

    /**
     * Pending scanning takes precedence over pending camera start, since scanning also starts the
     * camera. Both flags are cleared whether or not anything started.
     */
    private void resumePendingRequest() {
        notifyPendingCallbacks();
        if(this.isCameraReady()) {
            if(this.startScanningPending && this.config != null) {
                this.startScanning(this.resultCallbackRef.get());
            } else if(this.startCameraPending) {
                this.startCamera();
            }
        }
        this.startCameraPending = false;
        this.startScanningPending = false;
    }

    private void notifyPendingCallbacks() {
        notifyFlashAvailable(this.flashCallbackRef);
        notifyMaxZoomAvailable(this.maxZoomCallbackRef);
    }

    private void hidePreview() {
        if(this.isScanningActive()) {
            cameraController.stopPreview(false);
        }
        this.state = BarkoderState.CAMERA_READY;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                previewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }
        
    private void stopPerformanceTimer() {
        if(performanceTimer != null) {
            performanceTimer.stop();
            performanceTimer = null;
        }
    }
    
    @Override
    public void previewFrameReceived(byte[] data, int width, int height, int rotation, Image planesImage) {
        // The container is hidden while the camera opens and is shown on the first frame that
        // arrives during preview or decoding.
        if(previewContainer.getVisibility() != View.VISIBLE && isScanningActive()) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            previewContainer.setVisibility(View.VISIBLE);
                        }
                    });
        }
        
        // Frames are decoded only in DECODING_ACTIVE; in any other state they go straight to the
        // preview frames callback.
        if(this.state == BarkoderState.DECODING_ACTIVE && this.config != null) {
            updateRegionOfInterest(false);
            if(data != null) {
                // For byte frames, ImageResultListener forwards the frame to the preview callback
                // after decoding, so there is no dispatch here.
                Syledex.BKImage image = new Syledex.BKImage(data, width, height);
                this.previewResultListener.setRotation(rotation);
                Syledex.DecodeImageAsync(config.getDecoderConfig(), image, this.previewResultListener);
            } else if(planesImage != null) {
                if(performanceTimer != null) {
                    performanceTimer.countFrame();
                }
                int res = Syledex.DecodeImageAsync(config.getDecoderConfig(), planesImage, imageResultListener);
                // A result of -1 means the decoder did not take the image, so it must be closed
                // here; otherwise the decode listener owns it.
                if(res == -1) {
                	planesImage.close();
                }
            }
        } else {
            dispatchPreviewFrame(data, width, height, rotation, planesImage);
        }
    }
    
    // Forwards a frame to the preview frames callback
    void dispatchPreviewFrame(byte[] data, int width, int height, int rotation, Image planesImage) {
        if(performanceTimer != null) {
            performanceTimer.countResult();
        }
        if(this.previewFramesCallbackRef != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            SyledexPreviewFramesCallback callback = previewFramesCallbackRef.get();
                            if(callback != null) {
                                callback.previewFrameReceived(data, width, height, rotation, planesImage);
                            } else if(planesImage != null) {
                            	planesImage.close();
                            }
                        }
                    });
        } else if(planesImage != null) {
        	planesImage.close();
        }
    }
    
    // Call this when decoding finishes with results
    void handleDecodedResults(Syledex.Result[] results, Syledex.BKImage decodedImage) {
        // Only process results if we're still in decoding mode
        if(this.state == BarkoderState.DECODING_ACTIVE) {
            // Turn off scanning mode and give feedback before the results are delivered.
            if(config != null && config.isCloseSessionOnResultEnabled()) {
                // Leaving DECODING_ACTIVE at once stops new frames from being decoded, and results
                // from decodes still in flight are dropped by the check above.
                this.state = BarkoderState.PREVIEW_ACTIVE;
                playBeep();
                vibrate();
            }
            
            processResults(results, decodedImage);
        }
    }
    
    private void processResults(Syledex.Result[] results, Syledex.BKImage image) {
        if(config == null) {
            stopScanning();
            deliverResults(results, null, image);
            return;
        }
        
        // Locations are extracted only when the preview overlay or the result image will draw
        // them; otherwise locations stay null.
        boolean needLocations = 
            config.isLocationInPreviewEnabled() || 
            (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled());
        Syledex.BKLocation[] locations;
        if(needLocations) {
            locations = ImageUtils.extractLocations(results);
        } else {
            locations = null;
        }
        
        if(config.isLocationInPreviewEnabled() && locations != null && locations.length > 0 && image != null) {
            int width = previewContainer.getSurfaceView().getMeasuredWidth();
            int height = previewContainer.getSurfaceView().getMeasuredHeight();
            if(config.isCloseSessionOnResultEnabled()) {
                // In close-session mode with the location overlay, scanning stops and results are
                // delivered when the location animation starts, not immediately.
                AnimationListenerAdapter closeSessionAnimationListener = 
                    new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            stopScanning();
                            deliverResults(results, locations, image);
                        }
                    };
                overlayView.drawLocations(
                        image.width, image.height,
                        width, height,
                        locations,
                        config.getLocationLineColor(),
                        config.getLocationLineWidth(), 
                        closeSessionAnimationListener);
            } else {
                overlayView.drawLocations(
                        image.width, image.height,
                        width, height,
                        locations,
                        config.getLocationLineColor(),
                        config.getLocationLineWidth(), 
                        null);
                
                // Without close-session, feedback is given in deliverFilteredResults, and only
                // when a result is not a recent duplicate.
                deliverFilteredResults(results, locations, image);
            }
        } else if(config.isCloseSessionOnResultEnabled()) {
            stopScanning();
            deliverResults(results, locations, image);
        } else {
            deliverFilteredResults(results, locations, image);
        }
    }
    
    private void deliverResults(
            Syledex.Result[] results, 
            Syledex.BKLocation[] locations, 
            Syledex.BKImage image) {
        // Nothing is built when the result callback has been collected.
        if(this.resultCallbackRef.get() != null) {
            Bitmap decodedImage = null;
            if(config != null && config.isImageResultEnabled() && image != null) {
                int rotation = 0;
                Display display = getDisplay();
                if(display != null) {
                    rotation = display.getRotation();
                }
                int previewWidth = previewContainer.getSurfaceView().getMeasuredWidth();
                int previewHeight = previewContainer.getSurfaceView().getMeasuredHeight();
                int layoutWidth = getWidth();
                int layoutHeight = getHeight();

                // The result image always needs the locations to be enabled for the result image
                // itself, even if they were extracted for the preview overlay.
                if(!config.isLocationInImageResultEnabled()) {
                    locations = null;
                }

                decodedImage = 
                        ImageUtils.decodeRotated(
                                image, 
                                rotation, 
                                layoutWidth, 
                                layoutHeight,
                                previewWidth, 
                                previewHeight, 
                                locations,
                                config.getLocationLineColor(),
                                config.getLocationLineWidth());
            }
            Bitmap originalImage = ImageUtils.toBitmap(image);
            // The array always has one slot per result; every slot stays null when the frame
            // cannot be turned into a bitmap.
            Bitmap[] croppedImages = new Bitmap[results.length];
            if(originalImage != null) {
                for (int i = 0; i < results.length; i++) {
                    Syledex.Result res = results[i];
                    int rotation = 0;
                    Display display = getDisplay();
                    if (display != null) {
                        rotation = display.getRotation();
                    }
                    croppedImages[i] = ImageUtils.cropAndBlur(originalImage, res.location.points, 8.0f, 3.0f, rotation, getContext());
                }
            }
            ImageUtils.notifyScanningFinished(
                    this.resultCallbackRef.get(), 
                    results, 
                    croppedImages, 
                    decodedImage);
        }
    }
    
    private void deliverFilteredResults(
            Syledex.Result[] results, 
            Syledex.BKLocation[] locations, 
            Syledex.BKImage image) {
        // Results seen in recentDecodes within the configured threshold are removed. An empty
        // result means nothing is delivered and there is no beep or vibration.
        Syledex.Result[] newResults = 
            ImageUtils.filterRepeated(
                    recentDecodes, results, config.getThresholdBetweenDuplicatesScans());

        if(newResults.length > 0) {
            playBeep();
            vibrate();
            deliverResults(newResults, locations, image);
        }
    }
    
    private void updateRegionOfInterest(boolean forceRefresh) {
        Display display = getDisplay();
        if(display != null && config != null) {
            int previewWidth = previewContainer.getSurfaceView().getMeasuredWidth();
            int previewHeight = previewContainer.getSurfaceView().getMeasuredHeight();
        	boolean roiChanged = 
        		config.calculateRegionOfInterest(
        			forceRefresh, 
        			display.getRotation(), 
        			getWidth(), 
        			getHeight(), 
        			previewWidth, 
        			previewHeight);
            // The overlay is redrawn when the region was recomputed, or when its line or
            // background style differs from what the overlay currently shows.
            if(config.isRegionOfInterestVisible() && (roiChanged || isRoiChanged(config))) {
                overlayView.updateRegionOfInterest(
                        config.getRegionOfInterest(),
                        config.getRoiLineColor(),
                        config.getRoiLineWidth(),
                        config.getRoiOverlayBackgroundColor(),
                        15);
            }
        }
    }

    private boolean isRoiChanged(SyledexConfig config) {
        return
                config.getRoiLineColor() != overlayView.getRoiLineColor() ||
                config.getRoiLineWidth() != overlayView.getRoiLineWidth() ||
                config.getRoiOverlayBackgroundColor() != overlayView.getRoiOverlayBackgroundColor();
    }
    
    private void playBeep() {
        if(this.config != null && this.config.isBeepOnSuccessEnabled()) {
            this.beepPlayer.playBeep();
        }
    }

    private void vibrate() {
        if(this.config != null && this.config.isVibrateOnSuccessEnabled() && this.vibrator != null) {
            // Cancelling first makes back-to-back results restart the 150 ms vibration instead of
            // queuing behind a running one.
            this.vibrator.cancel();
            this.vibrator.vibrate(150);
        }
    }

    private final OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            Rect oldDim = new Rect(oldLeft, oldTop, oldRight, oldBottom);
            Rect newDim = new Rect(left, top, right, bottom);
            // A zero old size is the first layout, which is skipped. After that only a real size
            // change, such as rotation swapping 1080×1920 to 1920×1080, resizes the preview and
            // forces the region to be recomputed.
            if(cameraController != null && oldDim.width() > 0 && oldDim.height() > 0) {
                if(oldDim.height() != newDim.height() || oldDim.width() != newDim.width()) {
                    ((SurfaceView)previewContainer.getSurfaceView()).requestLayout();
                    cameraController.updatePreviewSize();
                    updateRegionOfInterest(true);
                    
                    SyledexLog.i(TAG, "Orientation is changed");
                }
            }
        }
    };

    private void notifyFlashAvailable(final SoftReference<FlashAvailableCallback> callbackRef) {
        if(callbackRef != null) {
            this.mainHandler.post(() -> {
                FlashAvailableCallback cb = callbackRef.get();
                if (cb != null) {
                    // Usability is checked when the runnable runs, so a camera that failed or is
                    // still closed reports false. The parked field is cleared even when the
                    // callback was collected.
                    cb.onFlashAvailable(isCameraUsable() && cameraController.isFlashAvailable());
                }
                flashCallbackRef = null;
            });
        }
    }

    private void notifyMaxZoomAvailable(final SoftReference<MaxZoomAvailableCallback> callbackRef) {
        if(callbackRef != null) {
            this.mainHandler.post(() -> {
                MaxZoomAvailableCallback cb = callbackRef.get();
                if (cb != null) {
                    // -1 signals that no zoom range is known because the camera is not usable.
                    cb.onMaxZoomAvailable(isCameraUsable() ? cameraController.getMaxZoomFactor() : -1);
                }
                maxZoomCallbackRef = null;
            });
        }
    }
}
