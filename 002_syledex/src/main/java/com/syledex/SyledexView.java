package com.syledex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syledex.Syledex.BKImage;
import com.syledex.Syledex.BKLocation;
import com.syledex.Syledex.Result;
import com.syledex.camera.CameraController;
import com.syledex.camera.CameraFactory;
import com.syledex.enums.CameraState;
import com.syledex.feedback.AnimationAdapter;
import com.syledex.feedback.ToneBeeper;
import com.syledex.overlay.OverlayRenderer;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;

import java.lang.ref.WeakReference;

/**
 * Scanner stays stopped until streaming API {@link #startScanning(SyledexResultCallback)} is invoked.
 *
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {
    private static final String LOG_TAG = SyledexView.class.getSimpleName();

    private CameraController cameraController;
    private CameraContainer previewContainer;
    private OverlayRenderer overlayRenderer;

    /**
     * Lifecycle state shared by the camera callbacks, the surface callbacks and the public API.
     * Most public methods branch on this field rather than asking the controller.
     */
    private CameraState cameraState;

    private ViewGroup activityContentView;
    private ToneBeeper beepPlayer;
    private Vibrator vibrator;
    // --- Public fields ---
    public SyledexConfig config;

    private boolean forceLegacyCamera;
    /**
     * Listeners are held weakly, so this view never keeps a caller alive and every read must
     * handle a cleared reference. startScanning sets resultCallbackRef before any path that reads
     * it.
     */
    private WeakReference<SyledexResultCallback> resultCallbackRef;
    private WeakReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    private WeakReference<CameraCallback> cameraCallbackRef;
    /**
     * One-shot requests: notifyPendingCallbacks clears each reference after delivery. A newer
     * request replaces a pending one.
     */
    private WeakReference<FlashAvailableCallback> flashCallbackRef;
    private WeakReference<MaxZoomAvailableCallback> maxZoomCallbackRef;

    private ScaleGestureDetector scaleDetector;
    private Handler mainHandler;

    /**
     * Set when a start has to wait for permission, the surface or a resolution change.
     * resumePendingActions consumes it, and a permission denial clears it.
     */
    private boolean scanStartPending;

    private boolean cameraStartPending;

    private boolean isCameraReady() {
        return cameraState == CameraState.CAMERA_READY;
    }

    private boolean isPreviewOrDecodingActive() {
        return cameraState == CameraState.PREVIEW_ACTIVE || cameraState == CameraState.DECODING_ACTIVE;
    }

    /**
     * Active means opened: ready, previewing or decoding.
     */
    private boolean isCameraActive() {
        return isCameraReady() || isPreviewOrDecodingActive();
    }

    public SyledexView(@NonNull Context context, boolean forceLegacyCamera) {
        super(context);
        // Must be set before initView, which creates the controller with this flag.
        this.forceLegacyCamera = forceLegacyCamera;
        initView(context, null);
    }

    public SyledexView(@NonNull Context context) {
        this(context, null);
    }

    public SyledexView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyledexView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A malformed attribute falls back to the non-legacy camera. The TypedArray is recycled on
        // every path.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);

        try {
            forceLegacyCamera = a.getBoolean(R.styleable.SyledexView_forceLegacyCameraEnabled, false);
        } catch (RuntimeException ex) {
            forceLegacyCamera = false;
            if (SyledexConfig.LogsEnabled) {
                Log.d(LOG_TAG, "forceLegacyCameraEnabled attribute: " + ex.getLocalizedMessage());
            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        initView(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Used to move visibility changes and listener calls onto the main thread, because camera
        // callbacks may arrive on other threads.
        mainHandler = new Handler(Looper.getMainLooper());

        cameraState = CameraState.CAMERA_NOT_READY;

        // This view is passed for both callback parameters. The controller must exist before
        // setAttributeValuesOrDefault runs, because the zoom and flash setters call it.
        cameraController = CameraFactory.createController(context, forceLegacyCamera, this, this);
        cameraStartPending = false;
        scanStartPending = false;

        // Apply zoom and flash from the XML attributes, or their defaults when no attributes are given.
        setAttributeValuesOrDefault(attrs);

        // Hidden until the first preview frame arrives.
        previewContainer = new CameraContainer(context);
        previewContainer.setVisibility(View.INVISIBLE);

        // Every touch is consumed and used only for pinch detection. scaleDetector is assigned
        // further down, before any touch can be delivered.
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });

        ((SurfaceView) previewContainer.getPreview()).getHolder().addCallback(this);

        // Attach the preview right away only when the camera permission is already granted.
        if (PermissionFragment.hasPermission(context, Manifest.permission.CAMERA)) {
            addView(previewContainer);
        }

        if (context instanceof Activity) {
            // The content view's layout changes are how rotation is detected, in
            // layoutChangeListener.
            activityContentView = ((Activity) context).findViewById(android.R.id.content);
        }

        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is the current zoom times the gesture factor, for example 2.0 × 1.1
                // = 2.2. It is applied only between 1.0 and getFocusDistance(). Out-of-range steps
                // are ignored rather than clamped.
                if (config != null && config.isPinchToZoomEnabled()) {
                    if (isPreviewOrDecodingActive()) {
                        float currentZoom = cameraController.getZoom() * detector.getScaleFactor();

                        if (currentZoom >= 1.0 && currentZoom <= cameraController.getFocusDistance()) {
                            if (currentZoom != cameraController.getZoom()) {
                                cameraController.setZoom(currentZoom);
                            }
                        }
                    }
                }
                // Returning true even for a rejected step marks it handled, so the next factor is
                // measured from this event instead of accumulating.
                return true;
            }
        });

        overlayRenderer = new OverlayRenderer(previewContainer);
        beepPlayer = new ToneBeeper();
        // Can be null; vibrateOnSuccess checks for that.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Without attributes, zoom is 1.0 and flash is off. Each attribute has its own try, so one bad
     * value doesn't stop the other from being applied.
     */
    private void setAttributeValuesOrDefault(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = ((RelativeLayout) this).getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);

                try {
                    setZoomFactor(a.getFloat(R.styleable.SyledexView_zoomFactor, 1.0f));
                } catch (RuntimeException ex) {
                    setZoomFactor(1.0f);

                    if (SyledexConfig.LogsEnabled) {
                        Log.d(LOG_TAG, "ZoomFactor attribute: " + ex.getLocalizedMessage());
                    }
                }

                try {
                    setFlashEnabled(a.getBoolean(R.styleable.SyledexView_flashEnabled, false));
                } catch (RuntimeException ex) {
                    setFlashEnabled(false);

                    if (SyledexConfig.LogsEnabled) {
                        Log.d(LOG_TAG, "FlashEnabled attribute: " + ex.getLocalizedMessage());
                    }
                }
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        } else {
            setZoomFactor(1.0f);
            setFlashEnabled(false);
        }
    }

    /**
     * Runs after the camera reports ready or failed. Pending listeners are answered first, using
     * the state just set. A pending scan wins over a camera-only start. Both flags are cleared
     * afterwards whether or not a start was made, so after a failure the pending starts are
     * dropped.
     */
    private void resumePendingActions() {
        notifyPendingCallbacks();

        if (isCameraReady()) {
            // Scan start takes priority over camera-only start
            if (scanStartPending && config != null) {
                startScanning(resultCallbackRef.get());
            } else if (cameraStartPending) {
                startCamera();
            }
        }
        scanStartPending = false;
        cameraStartPending = false;
    }

    // Delivers pending flash and max zoom results; the listeners are held weakly and may be gone.
    private void notifyPendingCallbacks() {
        if (flashCallbackRef != null) {
            FlashAvailableCallback flashListener = flashCallbackRef.get();

            if (flashListener != null) {
                // Reports true only while the camera is active and the controller says it is
                // running, so after a denial or failure it reports false.
                boolean hasFlash = isCameraActive() && cameraController.isRunning();

                flashListener.onFlashAvailable(hasFlash);
            }
            // Cleared even if the listener was collected, so each request is answered at most
            // once.
            flashCallbackRef = null;
        }

        if (maxZoomCallbackRef != null) {
            MaxZoomAvailableCallback maxZoomListener = maxZoomCallbackRef.get();

            if (maxZoomListener != null) {
                // -1.0 means no camera, for example after a denial or an open failure.
                float maxZoom = isCameraActive() ? cameraController.getFocusDistance() : -1.0f;

                maxZoomListener.onMaxZoomAvailable(maxZoom);
            }
            maxZoomCallbackRef = null;
        }
    }

    /**
     * The torch is switched off only if preview or decoding was active. The state always ends at
     * CAMERA_READY.
     */
    private void hidePreview() {
        boolean wasActive = isPreviewOrDecodingActive();
        if (wasActive) {
            cameraController.setTorch(false);
        }
        cameraState = CameraState.CAMERA_READY;
        // Wrap in post so callers don't have to worry about threading.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                previewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void requestCameraPermission() {
        // Only one request runs at a time. Later callers add their pending flags or listeners and
        // share its result.
        if (cameraState == CameraState.REQUESTING_PERMISSION) {
            return;
        }
        // The state while waiting keeps the isCameraReady and isCameraActive checks false.
        cameraState = CameraState.REQUESTING_PERMISSION;
        PermissionFragment.request(((RelativeLayout) this).getContext(), Manifest.permission.CAMERA, new PermissionFragment.PermissionCallback() {
            @Override
            public void onPermissionResult(int resultCode) {
                // Back to NOT_READY either way. On a grant, the camera state advances only via the
                // surface callbacks and onCameraReady.
                cameraState = CameraState.CAMERA_NOT_READY;
                if (resultCode == PackageManager.PERMISSION_GRANTED) {
                    // Re-attach so Android calls surfaceCreated()
                    attachPreviewContainer();
                } else {
                    // On a denial, pending listeners get the no-camera answers (false and -1.0)
                    // and pending starts are dropped.
                    notifyPendingCallbacks();
                    scanStartPending = false;
                    cameraStartPending = false;
                }
            }
        });
    }

    private void attachPreviewContainer() {
        // Adds the preview container if it isn't attached yet, so that its surface gets created.
        if (indexOfChild(previewContainer) == -1) {
            try {
                previewContainer.setVisibility(View.INVISIBLE);
                // Index 0 keeps the preview below any other child, so those children draw on top
                // of it. It stays invisible until frames arrive.
                addView(previewContainer, 0);
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                // The container can't be attached right now; ignored.
            }
        }
    }

    /**
     * Without a config, the session stops and results are delivered with neither locations nor an
     * image.
     */
    private void handleDecodeResult(Result[] results, BKImage image) {
        if (this.config == null) {
            stopScanning();
            deliverResult(results, null, image);
            return;
        }

        // Locations are extracted only if they will be drawn on the preview or into a result image
        // that a live listener will receive.
        boolean needLocations = config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null
                && config.isImageResultEnabled()
                && config.isLocationInImageResultEnabled());

        BKLocation[] locations = needLocations ? ResultImages.extractLocations(results) : null;

        if (config.isLocationInPreviewEnabled() && locations != null && locations.length > 0 && image != null) {
            // The surface's measured size maps image coordinates to preview coordinates.
            int containerW = ((SurfaceView) previewContainer.getPreview()).getMeasuredWidth();
            int containerH = ((SurfaceView) previewContainer.getPreview()).getMeasuredHeight();

            // When closing on result, stopping and delivery wait for the overlay animation to
            // start. The return prevents a second delivery below.
            if (config.isCloseSessionOnResultEnabled()) {
                AnimationAdapter listener = new AnimationAdapter() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        stopScanning();
                        deliverResult(results, locations, image);
                    }
                };
                overlayRenderer.showLocations(image.width, image.height, containerW, containerH,
                        locations, config.getLocationLineColor(), config.getLocationLineWidth(), listener);
                return;
            } else {
                overlayRenderer.showLocations(image.width, image.height, containerW, containerH,
                        locations, config.getLocationLineColor(), config.getLocationLineWidth(), null);
            }
        } else if (config.isCloseSessionOnResultEnabled()) {
            stopScanning();
        }

        deliverResult(results, locations, image);
    }

    private void deliverResult(Result[] results, BKLocation[] locations, BKImage image) {
        // Nothing is rendered or posted once the result listener is gone.
        if (resultCallbackRef.get() == null) {
            return;
        }
        Bitmap resultImage = null;

        if (config != null && config.isImageResultEnabled() && image != null) {
            // Falls back to ROTATION_0 while the view isn't attached to a display.
            int rotation = getDisplay() != null ? getDisplay().getRotation() : Surface.ROTATION_0;
            int containerW = ((SurfaceView) previewContainer.getPreview()).getMeasuredWidth();
            int containerH = ((SurfaceView) previewContainer.getPreview()).getMeasuredHeight();
            int outputW = this.getWidth();
            int outputH = this.getHeight();

            // locations may be null anyway when they weren't extracted.
            BKLocation[] renderLocations = config.isLocationInImageResultEnabled() ? locations : null;
            resultImage = ResultImages.renderResultImage(image, rotation, outputW, outputH,
                    containerW, containerH,
                    renderLocations, config.getLocationLineColor(), config.getLocationLineWidth());
        }

        // Hand the results to the callback passed to startScanning(SyledexResultCallback)
        ResultImages.postResult(resultCallbackRef.get(), results, resultImage);
    }

    // ================================================= ROI
    private void updateRegionOfInterest(final boolean isOrientationChange) {
        // Runs on every decoding frame; it skips work while detached (no display) or without a
        // config.
        Display display = getDisplay();
        if (display == null || config == null) {
            return;
        }

        int containerW = ((SurfaceView) previewContainer.getPreview()).getMeasuredWidth();
        int containerH = ((SurfaceView) previewContainer.getPreview()).getMeasuredHeight();
        int rotation = display.getRotation();
        int screenW = this.getWidth();
        int screenH = this.getHeight();

        boolean orientationChanged = config.updateRegionForOrientation(
                isOrientationChange, rotation, screenW, screenH, containerW, containerH);

        // The overlay is redrawn only if it is visible and either the orientation or the style
        // changed, which keeps the per-frame cost low.
        if (config.isRegionOfInterestVisible() && (orientationChanged || isRoiStyleChanged(config))) {
            overlayRenderer.redrawRegionOfInterest(config.getRegionOfInterest(),
                    config.getRoiLineColor(),
                    config.getRoiLineWidth(),
                    config.getRoiOverlayBackgroundColor(), 15);
        }
    }

    private boolean isRoiStyleChanged(SyledexConfig config) {
        // Compares the config with what the renderer last drew.
        return config.getRoiLineColor() != overlayRenderer.getRoiLineColor()
                || config.getRoiLineWidth() != overlayRenderer.getRoiLineWidth()
                || config.getRoiOverlayBackgroundColor() != overlayRenderer.getRoiOverlayBackgroundColor();
    }

    // ================================================= FEEDBACK
    private void playBeepOnSuccess() {
        if (config != null && config.isBeepOnSuccessEnabled()) {
            beepPlayer.beep();
        }
    }

    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            vibrator.cancel(); // Cancel any active vibration to avoid stacking
            vibrator.vibrate(150); // Vibrate for 150 ms
        }
    }

    // ================================================= PUBLIC API
    /** Read-only — forceLegacyCamera is only settable via XML or the constructor. */
    public boolean isForceLegacyCameraEnabled() {
        return forceLegacyCamera;
    }

    /**
     * Register a listener for preview frames (called for every camera frame, even while scanning).
     *
     * @param previewFramesCallback The listener, or null to unregister.
     */
    public void setPreviewFramesCallback(SyledexPreviewFramesCallback previewFramesCallback) {
        // Passing null leaves a reference whose get() is null. Frames are then still posted to the
        // main thread, and any Image is closed there.
        previewFramesCallbackRef = new WeakReference<>(previewFramesCallback);
    }

    /**
     * Register a listener for camera lifecycle events (ready / failed).
     *
     * @param cameraCallback The listener, or null to unregister.
     */
    public void setCameraCallback(CameraCallback cameraCallback) {
        cameraCallbackRef = new WeakReference<>(cameraCallback);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (SyledexConfig.LogsEnabled) {
            Log.i(LOG_TAG, "surfaceCreated: " + holder);
        }

        if (this.config != null) {
            // The config's resolution is applied before the viewfinder is attached.
            cameraController.setResolution(this.config.getSyledexResolution(), false);
        }

        cameraController.attachViewFinder(previewContainer.getPreview());

        if (activityContentView != null) {
            // Removing first means repeated surface creation never registers the listener twice.
            activityContentView.removeOnLayoutChangeListener(layoutChangeListener);
            activityContentView.addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        if (SyledexConfig.LogsEnabled) {
            Log.i(LOG_TAG, "surfaceChanged: " + holder + " " + width + " x " + height);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        if (SyledexConfig.LogsEnabled) {
            Log.i(LOG_TAG, "surfaceDestroyed: " + holder);
        }

        // Any later start must wait for surfaceCreated and onCameraReady again.
        cameraState = CameraState.CAMERA_NOT_READY;

        if (activityContentView != null) {
            activityContentView.removeOnLayoutChangeListener(layoutChangeListener);
        }

        cameraController.start();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                previewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    private final OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Skips the first layout (old size 0) and layouts with unchanged bounds. A real change
            // relayouts the preview, restarts the camera and recomputes the region of interest as
            // an orientation change.
            if (cameraController != null && oldRight > 0 && oldBottom > 0
                    && (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)) {

                ((SurfaceView) previewContainer.getPreview()).requestLayout();
                cameraController.restartCamera();

                updateRegionOfInterest(true);

                if (SyledexConfig.LogsEnabled) {
                    Log.i(LOG_TAG, "Orientation is changed");
                }
            }
        }
    };

    @Override
    public void onCameraReady() {
        if (SyledexConfig.LogsEnabled) {
            Log.i(LOG_TAG, "Camera is ready");
        }
        // Set before resumePendingActions, whose deferred starts check isCameraReady.
        cameraState = CameraState.CAMERA_READY;
        resumePendingActions();

        if (cameraCallbackRef != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The reference is read when the post runs, so a listener collected in between
                    // is skipped.
                    CameraCallback cb = cameraCallbackRef.get();
                    if (cb != null) {
                        cb.onCameraReady();
                    }
                }
            });
        }
    }

    @Override
    public void onCameraFailedToOpen(final String message) {
        // Logged even when SyledexConfig.LogsEnabled is off.
        Log.e(LOG_TAG, message);

        cameraState = CameraState.CAMERA_NOT_READY;
        // The state is NOT_READY here, so pending listeners get the no-camera answers and pending
        // starts are dropped.
        resumePendingActions();

        if (cameraCallbackRef != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CameraCallback cb = cameraCallbackRef.get();
                    if (cb != null) {
                        cb.onCameraFailedToOpen(message);
                    }
                }
            });
        }
    }

    @NonNull
    public CameraState getSyledexState() {
        return cameraState;
    }

    /**
     * Get the maximum zoom factor of the camera.
     * Handles permissions automatically: if the camera is not available or the
     * CAMERA permission has not been granted, the request is forwarded to
     * {@link PermissionFragment} and happens transparently — the result is delivered
     * via callback once permission is resolved (typically after the user grants or denies it).
     *
     * <p>If the camera is already running, the result is returned
     * immediately. Otherwise it is deferred until the camera
     * is ready (via {@link #onCameraReady} → {@link #resumePendingActions()}).
     *
     * @param maxZoomListener listener to get the result
     */
    public void getMaxZoomFactor(MaxZoomAvailableCallback maxZoomListener) {
        // The result arrives in one of three ways. If the camera is active, the listener is called
        // synchronously on the caller's thread. Otherwise it is called later from
        // notifyPendingCallbacks.
        Context context = ((RelativeLayout) SyledexView.this).getContext();

        // CAMERA permission not granted yet — register the callback and request it.
        // On grant the preview is re-attached and the callback fires once the camera opens;
        // on denial it fires right away.
        if (!PermissionFragment.hasPermission(context, Manifest.permission.CAMERA)) {
            maxZoomCallbackRef = new WeakReference<>(maxZoomListener);
            requestCameraPermission();
        } else if (isCameraActive()) {
            // Camera is already running — no need to hold a reference.
            maxZoomCallbackRef = null;

            maxZoomListener.onMaxZoomAvailable(cameraController.getFocusDistance());
        } else {
            // Permission granted but camera not yet started — keep the callback
            // alive and ensure the preview container is attached.
            maxZoomCallbackRef = new WeakReference<>(maxZoomListener);
            attachPreviewContainer();
        }
    }

    /**
     * Set the zoom factor of the camera.
     * @param zoom Zoom level, where 1.0 is no zoom and increasing values represent higher zoom levels.
     */
    public void setZoomFactor(float zoom) {
        if (isPreviewOrDecodingActive()) {
            cameraController.setZoom(zoom);
        } else {
            cameraController.setBrightness(zoom);
        }
    }

    /**
     * Check if the device has a flash/torch available.
     * Handles permissions automatically: if the camera is not available or the
     * CAMERA permission has not been granted, the request is forwarded to
     * {@link PermissionFragment} and happens transparently — the result is delivered
     * via callback once permission is resolved (typically after the user grants or denies it).
     *
     * <p>If the camera is already running, the result is returned
     * immediately. Otherwise it is deferred until the camera
     * is ready (via {@link #onCameraReady} → {@link #resumePendingActions()}).
     *
     * @param flashListener listener to get the result (non-nullable)
     */
    public void isFlashAvailable(@NonNull FlashAvailableCallback flashListener) {
        Context context = ((RelativeLayout) SyledexView.this).getContext();

        // CAMERA permission not granted yet — register the callback and request it.
        // On grant the preview is re-attached and the callback fires once the camera opens;
        // on denial it fires right away.
        if (!PermissionFragment.hasPermission(context, Manifest.permission.CAMERA)) {
            flashCallbackRef = new WeakReference<>(flashListener);
            requestCameraPermission();
        } else if (isCameraActive()) {
            // Camera is already running — no need to hold a reference.
            flashCallbackRef = null;

            flashListener.onFlashAvailable(cameraController.isRunning());
        } else {
            // Permission granted but camera not yet started — keep the callback
            // alive and ensure the preview container is attached.
            flashCallbackRef = new WeakReference<>(flashListener);
            attachPreviewContainer();
        }
    }

    /**
     * Enable or disable the flash/torch.
     *
     * @param enabled true to turn the flash on, false to turn it off
     */
    public void setFlashEnabled(boolean enabled) {
        if (isPreviewOrDecodingActive()) {
            cameraController.setAutoFocus(enabled);
        } else {
            cameraController.setFlashEnabled(enabled);
        }
    }

    public void startCamera() {
        // Does nothing while preview or decoding is active.
        if (!isPreviewOrDecodingActive()) {
            if (!PermissionFragment.hasPermission(((RelativeLayout) SyledexView.this).getContext(), Manifest.permission.CAMERA)) {
                cameraStartPending = true;
                requestCameraPermission();
            } else if (isCameraReady()) {
                if (config == null) {
                    cameraState = CameraState.PREVIEW_ACTIVE;
                    cameraController.stop();
                } else if (cameraController.getResolution() != config.getSyledexResolution()) {
                    // Marked pending so resumePendingActions retries the start once the camera
                    // reports ready after the resolution change.
                    cameraStartPending = true;
                    cameraController.setResolution(config.getSyledexResolution(), true);
                } else {
                    cameraState = CameraState.PREVIEW_ACTIVE;
                    cameraController.stop();
                }
            } else {
                // The camera isn't open, for example after surfaceDestroyed or during a permission
                // request. The start is retried from resumePendingActions.
                cameraStartPending = true;
                // Re-attach so Android calls surfaceCreated() on re-show
                attachPreviewContainer();
            }
        }
    }

    public void startScanning(SyledexResultCallback callback) throws NullPointerException {
        // Without a config this throws. While already decoding it does nothing, and the stored
        // callback is not replaced.
        if (config != null) {
            if (cameraState != CameraState.DECODING_ACTIVE) {
                // Stored first so that a deferred start can reuse it once the camera is ready.
                resultCallbackRef = new WeakReference<>(callback);

                if (!PermissionFragment.hasPermission(((RelativeLayout) SyledexView.this).getContext(), Manifest.permission.CAMERA)) {
                    // Handle the case when CAMERA permission is not granted yet
                    scanStartPending = true;
                    requestCameraPermission();

                } else if (isCameraReady() || cameraState == CameraState.PREVIEW_ACTIVE) {
                    // Camera is open and/or preview — resolution may need updating,
                    // but doesn't need a preview container re-attach.
                    if (isCameraReady() && cameraController.getResolution() != config.getSyledexResolution()) {
                        scanStartPending = true;
                        cameraController.setResolution(config.getSyledexResolution(), true);
                    } else {
                        // From CAMERA_READY, startCamera moves the state to PREVIEW_ACTIVE. From
                        // PREVIEW_ACTIVE it does nothing. Either way the state ends at
                        // DECODING_ACTIVE.
                        startCamera();
                        cameraState = CameraState.DECODING_ACTIVE;

                        if (config.isRegionOfInterestVisible()) {
                            overlayRenderer.showRegionOfInterest(
                                    config.getRegionOfInterest(),
                                    config.getRoiLineColor(),
                                    config.getRoiLineWidth(),
                                    config.getRoiOverlayBackgroundColor(), 15);
                        }

                        if (config.isLocationInPreviewEnabled()) {
                            // Clears locations left over from the previous session.
                            overlayRenderer.resetLocations();
                        }
                    }
                } else {
                    // Camera not ready; re-attach so Android calls surfaceCreated().
                    scanStartPending = true;
                    attachPreviewContainer();
                }
            }
        } else {
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        }
    }

    public void stopScanning() {
        // Does nothing unless preview or decoding is active. Results with close-session-on-result
        // call this as well.
        if (isPreviewOrDecodingActive()) {
            // hidePreview still sees an active state, so it turns the torch off. It then leaves
            // the state at CAMERA_READY.
            cameraState = CameraState.PREVIEW_ACTIVE;
            overlayRenderer.clearRegionOfInterest();
            overlayRenderer.clearLocations();
            // Turn the torch off and hide the preview.
            hidePreview();
        }
    }

    /**
     * Unlike stopScanning, the preview stays visible and the state stays PREVIEW_ACTIVE. Frames go
     * to the preview callback instead of the decoder.
     */
    public void pauseScanning() {
        if (isPreviewOrDecodingActive()) {
            cameraState = CameraState.PREVIEW_ACTIVE;
        }
    }

    /**
     * Called for every camera frame. Shows the preview container once frames arrive, then routes
     * the frame to the async decoder while scanning, or to dispatchPreviewFrame otherwise.
     */
    @Override
    public void previewFrameReceived(@Nullable byte[] imageData, int width, int height, int imageFormatValue, @Nullable Image imageProxy) {
        // Show preview container on first camera frame
        if (previewContainer.getVisibility() != View.VISIBLE && isPreviewOrDecodingActive()) {
            // Posted because frames may arrive off the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    previewContainer.setVisibility(View.VISIBLE);
                }
            });
        }

        // While decoding, frames are not forwarded here. The decode listeners forward them after
        // decoding, so the preview callback still sees them. Without a config, frames are
        // forwarded even while decoding.
        if (cameraState == CameraState.DECODING_ACTIVE && config != null) {
            // Keep the region of interest in sync with the current layout.
            updateRegionOfInterest(false);

            if (imageData != null) {
                // The byte array takes precedence when both forms are given.
                BKImage bkImage = new BKImage(imageData, width, height);
                // imageFormatValue is passed as the listener's requestId, which it later reports
                // as the frame's format.
                Syledex.DecodeImageAsync(this.config.getDecoderConfig(), bkImage, new DecodedImageResultListener(new WeakReference<>(this), imageFormatValue));
            } else if (imageProxy != null) {
                // Otherwise the Image belongs to the decoder listener, which forwards or closes
                // it.
                int requestId = Syledex.DecodeImageAsync(this.config.getDecoderConfig(), imageProxy, new DecodedFrameResultListener(new WeakReference<>(this)));
                // -1: the image won't be decoded, so it is released here
                if (requestId == -1) {
                    imageProxy.close();
                }
            }
        } else {
            // Forward the frame to the preview frames callback.
            dispatchPreviewFrame(imageData, width, height, imageFormatValue, imageProxy);
        }
    }

    /**
     * Timing note: for each frame the preview callback is called first, then the result callback is called.
     */
    void onDecodeResult(@NonNull Result[] results, @Nullable BKImage image) {
        // Results arriving after stopScanning or pauseScanning are dropped.
        if (cameraState == CameraState.DECODING_ACTIVE) {
            if (this.config != null && this.config.isCloseSessionOnResultEnabled()) {
                // Switched before feedback, so later frames stop being decoded. Results from
                // frames already in flight are then dropped by the check above.
                cameraState = CameraState.PREVIEW_ACTIVE;
            }

            playBeepOnSuccess();
            vibrateOnSuccess();
            handleDecodeResult(results, image);
        }
    }

    /**
     * Takes ownership of imageProxy: it either reaches the preview listener on the main thread or
     * is closed. The listener reference is read when the post runs.
     */
    void dispatchPreviewFrame(@Nullable byte[] imageData, int width, int height, int imageFormatValue, @Nullable Image imageProxy) {
        if (previewFramesCallbackRef != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    SyledexPreviewFramesCallback cb = previewFramesCallbackRef.get();
                    if (cb != null) {
                        cb.previewFrameReceived(imageData, width, height, imageFormatValue, imageProxy);
                    } else if (imageProxy != null) {
                        //Release imageProxy if the listener is gone (GC'd).
                        imageProxy.close();
                    }
                }
            });
        } else if (imageProxy != null) {
            //Release imageProxy if syledexPreviewFramesCallback is not set.
            imageProxy.close();
        }
    }
}
