package com.syledex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.cameramanager.BKDCameraUtils;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    private static final String LOG_TAG = "SyledexView";

    private int frameCounter = 0;

    Bitmap bitmap = null;
    private final PowerSaver decoderQueue = new PowerSaver();
    private float zoomThreshold = 0;
    private boolean limitReached = false;
    private boolean customIconsEnabled = false;
    private boolean acceptingResults = true;
    boolean cameraStarting = false;


    private final List<Bitmap> bitmapCache = new ArrayList<>();
    private volatile Syledex.Result[] lastResults = new Syledex.Result[0];

    private final Set<String> recentBarcodeValues = new HashSet<>();

    private void updateZoomIcon(boolean zoomedIn, @Nullable Integer color) {
        // Drawables and the button may only be touched on the main thread, so a call from any
        // other thread re-posts itself there and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            zoomButton.post(() -> updateZoomIcon(zoomedIn, color));
            return;
        }

        // A stored custom icon wins over the built-in zoom resources; zoomedIn picks
        // lastFlashOnIcon, otherwise lastFlashOffIcon.
        Drawable baseIcon = zoomedIn ? lastFlashOnIcon : lastFlashOffIcon;
        if (baseIcon != null) {
            // mutate() gives this drawable its own state, so tinting it does not recolour other
            // users of the same resource.
            Drawable iconToUse = baseIcon.mutate();
            // With custom icons, a null colour clears any earlier tint and keeps the icon's own
            // colours; built-in icons fall back to white.
            if (customIconsEnabled) {
                if (color != null) {
                    iconToUse.setTint(color);
                } else {
                    iconToUse.clearColorFilter();
                }
            } else {
                iconToUse.setTint(color != null ? color : Color.WHITE);
            }
            if (zoomButton != null) zoomButton.setImageDrawable(iconToUse);
            return;
        }

        // The zoomedIn flag selects the zoom-out icon, and a false flag selects zoom-in.
        int drawableRes = zoomedIn
                ? R.drawable.outline_zoom_out_24
                : R.drawable.outline_zoom_in_24;

        Drawable defaultIcon = ContextCompat.getDrawable(getContext(), drawableRes);
        if (defaultIcon != null) {
            Drawable tinted = defaultIcon.mutate();
            tinted.setTint(color != null ? color : Color.WHITE);
            if (zoomButton != null) zoomButton.setImageDrawable(tinted);
        }
    }

    private void updateFlashIcon(boolean flashOn, @Nullable Integer color) {
        Drawable icon;
        if (flashOn) {
            icon = flashOnIcon != null ? flashOnIcon : ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_on_24);
        } else {
            icon = flashOffIcon != null ? flashOffIcon : ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_off_24);
        }
        // Only the built-in icons get tinted; custom icons are shown unchanged
        boolean isDefaultIcon = icon != flashOnIcon && icon != flashOffIcon;
        if (icon != null) {
            if (isDefaultIcon) {
                icon = icon.mutate();
                icon.setTint(color != null ? color : Color.WHITE);
            }
            flashButton.setImageDrawable(icon);
        }
    }

    private SyledexState state;

    private boolean isCameraReady() {
        return state == SyledexState.CAMERA_READY;
    }

    private boolean isPreviewActive() {
        // DECODING_ACTIVE also counts as an active preview, so pinch zoom and stopPreview work
        // while decoding.
        return state == SyledexState.PREVIEW_ACTIVE || state == SyledexState.DECODING_ACTIVE;
    }

    private boolean isCameraActive = false;
    private boolean cameraSessionActive = false;


    private final Set<String> selectedTexts = new HashSet<>();

    int offsetX = 0;
    int offsetY = 0;

    private List<Syledex.Result> pendingResults = new ArrayList<>();
    private List<Syledex.Result> pendingResults2 = new ArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();
    private boolean isResultPending = false;

    private SyledexCameraContainer previewContainer;
    BKDCameraManager cameraManager;
    boolean cameraOpenedFlag = true;
    private ViewGroup container;
    Syledex.BKImage currentImage2, currentImage3;
    float currentZoom = 1.0f;

    private boolean cameraStartPending = false;

    private BKDOverlayManager overlayManager;
    private boolean decodingPaused = false;
    private boolean permissionRequested;
    private boolean decodeAwaitingCamera;
    private Vibrator vibrator;
    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();

    public SyledexConfig config;
    private boolean forceLegacyCamera;

    private ImageButton flashButton;
    private ImageButton zoomButton;
    private boolean zoomedIn = false;
    private float zoomFactor = 1f;
    private Drawable lastFlashOnIcon = null;
    private Drawable lastFlashOffIcon = null;

    private boolean flashEnabled = false;
    private Drawable flashOnIcon = null;
    private Drawable flashOffIcon = null;

    SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Handler uiHandler;

    @Nullable private Integer activeTint = null;
    @Nullable private Integer flashButtonTint = null;

    private BKImageDecodeListener decodeCallback;
    ImageDecodeListener arDecodeCallback;
    private BKDResultListener resultListener;

    private ArrayList<Pair<Date, String>> decodeLog;
    private BarcodeScannerStats scannerStats;

    Bitmap arBitmap;

    private Boolean pendingFlag = false;
    private final Handler uiHandler2 = new Handler(Looper.getMainLooper());
    private Runnable overlayLoopTask;

    private Runnable pendingRunnable;
    private int frameDelay;
    private ImageButton closeButton;
    private int arLayoutPass;
    private int lastZoomStep;
    private int arFlags;

    public SyledexView(Context context) {
        this(context, null);
    }

    /**
     * The field is set after super() and before initView(), because initView() uses it to choose
     * the camera manager.
     */
    public SyledexView(Context context, boolean forceLegacyCamera) {
        super(context);
        this.forceLegacyCamera = forceLegacyCamera;
        initView(context, null);
    }

    public SyledexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SyledexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // forceLegacyCamera must be read here, before initView() creates the camera manager; the
        // TypedArray is recycled even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);
        try {
            forceLegacyCamera = a.getBoolean(R.styleable.SyledexView_forceLegacyCameraEnabled, false);
        } catch (RuntimeException e2) {
            forceLegacyCamera = false;
            SyledexLog.d(LOG_TAG, "forceLegacyCameraEnabled attribute: " + e2.getLocalizedMessage());
        } finally {
            if (a != null) a.recycle();
        }
        initView(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context, AttributeSet attrs) {
        uiHandler = new Handler(Looper.getMainLooper());
        state = SyledexState.CAMERA_NOT_READY;

        // The camera manager is created before the attribute setters run.
        cameraManager = BKDCameraUtils.createBKDCameraManager(context, forceLegacyCamera, this, this);

        permissionRequested = false;
        decodeAwaitingCamera = false;
        setAttributeValuesOrDefault(attrs);

        previewContainer = new SyledexCameraContainer(context);
        // The preview stays hidden until a camera is opened.
        previewContainer.setVisibility(INVISIBLE);
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pinch events always reach the scale detector, but taps reach the gesture
                // detector only in interactive AR modes while decoding.
                scaleDetector.onTouchEvent(event);
                SyledexARMode arMode = config.arConfig.arMode;
                if (arMode != SyledexARMode.OFF && arMode != SyledexARMode.NonInteractive
                        && state == SyledexState.DECODING_ACTIVE) {
                    gestureDetector.onTouchEvent(event);
                }
                // Returning true consumes every event, so the detectors receive the whole gesture
                // stream.
                return true;
            }
        });
        ((SurfaceView) previewContainer.getSurfaceView()).getHolder().addCallback(this);
        addView(previewContainer);

        // With a non-Activity context, container stays null and openCamera() attaches no layout
        // listener.
        if (context instanceof Activity) {
            container = ((Activity) context).findViewById(android.R.id.content);
        }

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (config != null && config.isPinchToZoomEnabled() && isPreviewActive()) {
                    // The new zoom is the current zoom times the pinch factor, e.g. 2.0 × 1.1 =
                    // 2.2.
                    float newZoom = cameraManager.getCurrentZoomState() * detector.getScaleFactor();
                    cameraManager.getCameraParams();
                    // The zoom is applied only within [1, max camera zoom] and only when it
                    // differs from the current value.
                    if (newZoom >= 1.0 && newZoom <= cameraManager.getMaxCameraZoom() && newZoom != cameraManager.getCurrentZoomState()) {
                        cameraManager.setCameraZoom(newZoom);
                        currentZoom = newZoom;
                        // Values below 1.03 count as not zoomed in. With zoomThreshold at its
                        // default 0, any zoom of 1.03 or more counts as zoomed in.
                        if (currentZoom < 1.03) {
                            zoomedIn = false;
                            updateZoomIcon(true, activeTint);
                        } else {
                            if (currentZoom > zoomThreshold) {
                                zoomedIn = true;
                                updateZoomIcon(false, activeTint);
                            } else {
                                zoomedIn = false;
                                updateZoomIcon(true, activeTint);
                            }
                        }
                    }
                }
                return true;
            }
        });

        overlayManager = new BKDOverlayManager(previewContainer);
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        decodeLog = new ArrayList<>();
        // The listeners hold only soft references to this view, so they do not keep it alive on
        // their own.
        decodeCallback = new BKImageDecodeListener(new SoftReference<>(this));
        arDecodeCallback = new ImageDecodeListener(new SoftReference<>(this));
        resultListener = new BKDResultListener(new SoftReference<>(this));
    }




    /**
     * This field is static, so one frozen-frame view is shared by every SyledexView instance.
     */
    static ImageView frozenFrameView;

    /**
     * Maps the four corners of a location from image to view coordinates for the current display
     * rotation, then hit-tests the point. Returns false when the view is not attached to a
     * display.
     */
    final boolean isPointInsideLocation(float px, float py, Syledex.BKLocation loc, int imageW, int imageH, int displayW, int displayH) {
        Display display = this.getDisplay();
        if (display == null) return false;
        int rotation = display.getRotation();
        // In portrait the image is rotated, so its width runs along the display height, e.g.
        // displayH 2400 / imageW 1920 = 1.25.
        float scale = (float) displayW / imageW;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            scale = (float) displayH / imageW;
        }
        // The offsets remove the part of the scaled image that overflows the view, e.g. (1200 -
        // 1080) / 2 = 60 px on each side.
        float offsetX = (displayW - this.getWidth()) / 2f;
        float offsetY = (displayH - this.getHeight()) / 2f;
        float[] x = new float[4];
        float[] y = new float[4];
        for (int i = 0; i < 4; i++) {
            float rx, ry;
            switch (rotation) {
                case Surface.ROTATION_90:
                    rx = loc.points[i].x * scale - offsetX;
                    ry = loc.points[i].y * scale - offsetY;
                    break;
                case Surface.ROTATION_180:
                    rx = loc.points[i].y * scale - offsetX;
                    ry = (imageW - loc.points[i].x) * scale - offsetY;
                    break;
                case Surface.ROTATION_270:
                    rx = (imageW - loc.points[i].x) * scale - offsetX;
                    ry = (imageH - loc.points[i].y) * scale - offsetY;
                    break;
                case Surface.ROTATION_0:
                default:
                    rx = (imageH - loc.points[i].y) * scale - offsetX;
                    ry = loc.points[i].x * scale - offsetY;
            }
            x[i] = rx;
            y[i] = ry;
        }

        // TIGHT and NONE test the exact quadrilateral. The clip region is the path's integer
        // bounds, and the point is truncated to int before the test.
        if (config.arConfig.locationType == SyledexARLocationType.TIGHT ||
                config.arConfig.locationType == SyledexARLocationType.NONE) {
            Path path = new Path();
            path.moveTo(x[0], y[0]);
            for (int i = 1; i < 4; i++) {
                path.lineTo(x[i], y[i]);
            }
            path.close();
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);

            Region region = new Region();
            region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            return region.contains((int) px, (int) py);

        } else {
            // Everything else: check bounding box with tolerance
            float left = Math.min(Math.min(x[0], x[1]), Math.min(x[2], x[3]));
            float right = Math.max(Math.max(x[0], x[1]), Math.max(x[2], x[3]));
            float top = Math.min(Math.min(y[0], y[1]), Math.min(y[2], y[3]));
            float bottom = Math.max(Math.max(y[0], y[1]), Math.max(y[2], y[3]));
            // Other location types accept a point up to 20 px outside the corners' bounding box.
            int tolerance = 20;
            return px >= left - tolerance && px <= right + tolerance &&
                    py >= top - tolerance && py <= bottom + tolerance;
        }
    }

    /**
     * Each attribute has its own try block, so a bad zoom value still lets flashEnabled be read.
     * Without attributes, the defaults are 1 and false.
     */
    private void setAttributeValuesOrDefault(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SyledexView, 0, 0);
            try {
                try {
                    setZoomFactor(a.getFloat(R.styleable.SyledexView_zoomFactor, 1f));
                } catch (RuntimeException e2) {
                    setZoomFactor(1f);
                    SyledexLog.d(LOG_TAG, "ZoomFactor attribute: " + e2.getLocalizedMessage());
                }
                try {
                    setFlashEnabled(a.getBoolean(R.styleable.SyledexView_flashEnabled, false));
                } catch (RuntimeException e3) {
                    setFlashEnabled(false);
                    SyledexLog.d(LOG_TAG, "FlashEnabled attribute: " + e3.getLocalizedMessage());
                }
            } finally {
                if (a != null) a.recycle();
            }
        } else {
            setZoomFactor(1f);
            setFlashEnabled(false);
        }
    }

    private void openCamera() {
        // This guard keeps a second open from starting while one is in progress.
        if (state != SyledexState.CAMERA_IS_OPENING) {
            previewContainer.setVisibility(INVISIBLE);
            // Nothing happens until the surface view is attached to a display; the state stays
            // unchanged in that case.
            if (((SurfaceView) previewContainer.getSurfaceView()).getDisplay() != null) {
                state = SyledexState.CAMERA_IS_OPENING;
                if (config != null) {
                    // The configured resolution is set before the camera opens.
                    cameraManager.setCameraResolution(config.getSyledexResolution(), false);
                }
                cameraManager.openCamera(previewContainer.getSurfaceView());
                if (container != null) {
                    // Removing before adding keeps repeated opens from registering the listener
                    // twice.
                    container.removeOnLayoutChangeListener(layoutChangeListener);
                    container.addOnLayoutChangeListener(layoutChangeListener);
                }
            }
        } else {
            SyledexLog.i(LOG_TAG, "Camera is opening");
        }
    }

    /**
     * A pending scan takes priority over a plain camera start. Both flags are cleared even when
     * the camera is not ready, so a deferred request runs at most once.
     */
    private void resumeOperations() {
        clearCallbackRefs();
        if (isCameraReady()) {
            if (decodeAwaitingCamera && config != null) {
                startScanning(resultCallbackRef.get());
            } else if (permissionRequested) {
                startCamera();
            }
        }
        decodeAwaitingCamera = false;
        permissionRequested = false;
    }

    private void clearCallbackRefs() {
        notifyFlashAvailable(flashCallbackRef);
        notifyMaxZoomAvailable(maxZoomCallbackRef);
    }

    private void stopPreview() {
        // The state becomes CAMERA_NOT_READY even when no preview was running.
        if (isPreviewActive()) {
            cameraManager.stopCameraPreview(false);
        }
        state = SyledexState.CAMERA_NOT_READY;
        // The visibility change is posted to the main thread, so this can be called from any
        // thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                previewContainer.setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Only the first entry under the point is toggled. The AR overlay is then re-rendered onto the
     * frozen frame, which needs currentImage3 and frozenFrameView to be set.
     */
    private void toggleLocationSelection(float x, float y) {
        for (BarcodeCacheEntry entry : visibleEntries) {
            if (entry.currentLocation == null) continue;
            if (isPointInsideLocation(x, y, entry.currentLocation, currentImage3.width, currentImage3.height, offsetX, offsetY)) {
                entry.isSelected = !entry.isSelected;
                arBitmap = BarcodeRenderer.renderArOverlay(resultHistory, currentImage3, visibleEntries, arLayoutPass, lastZoomStep, arFlags, config.arConfig.nonSelectedLocationLineColor, config.arConfig.nonSelectedLocationLineWidth, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, this.getWidth(), this.getHeight(), offsetX, offsetY, config.arConfig.headerTextFormat, config.getSyledexResolution());
                frozenFrameView.setImageBitmap(arBitmap);
                break;
            }
        }
    }

    /**
     * Returns the view to its initial scanning state. Most steps are wrapped separately so one
     * failure does not skip the remaining cleanup.
     */
    private void resetScanner() {
        acceptingResults = true;
        flashEnabled = false;
        zoomFactor = 1f;
        limitReached = false;
        try {
            arDecodeCallback.pause();
        } catch (Throwable ignored) {
        }
        if (closeButton != null) {
            closeButton.setVisibility(INVISIBLE);
        }
        if (flashButton != null) {
            flashButton.setVisibility(INVISIBLE);
            updateFlashIcon(false, flashButtonTint);
        }
        if (zoomButton != null) {
            zoomButton.setVisibility(INVISIBLE);
            updateZoomIcon(false, activeTint);
        }
        try {
            stopOverlayLoop();
        } catch (Throwable ignored) {
        }
        overlayManager.reset();
        cameraStarting = false;
        try {
            recentBarcodeValues.clear();
        } catch (Throwable ignored) {
        }
        try {
            hideFrozenFrame();
        } catch (Throwable ignored) {
        }
        try {
            cacheEntries.clear();
        } catch (Throwable ignored) {
        }
        try {
            visibleEntries.clear();
        } catch (Throwable ignored) {
        }
        try {
            selectedTexts.clear();
        } catch (Throwable ignored) {
        }
        try {
            arResults.clear();
        } catch (Throwable ignored) {
        }
        try {
            pendingResults.clear();
        } catch (Throwable ignored) {
        }
        try {
            pendingResults2.clear();
        } catch (Throwable ignored) {
        }
        // The log is replaced with a new list rather than cleared in place.
        decodeLog = new ArrayList<>();
        decodingPaused = false;
        try {
            invalidateStats();
        } catch (Throwable ignored) {
        }
        isResultPending = false;
        // Setting PREVIEW_ACTIVE first makes stopPreview() stop the camera preview even when only
        // cameraSessionActive was set. stopPreview() then leaves the state at CAMERA_NOT_READY.
        if (isPreviewActive() || cameraSessionActive) {
            state = SyledexState.PREVIEW_ACTIVE;
            cameraStartPending = false;
            try {
                overlayManager.removeLocationOverlay();
            } catch (Throwable ignored) {
            }
            try {
                overlayManager.removeROIOverlay();
            } catch (Throwable ignored) {
            }
            try {
                stopPreview();
            } catch (Throwable ignored) {
            }
            try {
                cameraManager.closeCamera();
            } catch (Throwable ignored) {
            }
            cameraSessionActive = false;
        }
        try {
            // Initial zoom is reset to 1 after the camera has been closed.
            cameraManager.setInitialZoom(1.0f);
        } catch (Throwable ignored) {
        }
    }

    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // Any unknown rotation value is treated as 0 degrees.
            default:
                return 0;
        }
    }

    private void invalidateStats() {
        if (scannerStats != null) {
            scannerStats.invalidateTimers();
            // Setting the field to null keeps the timers from being invalidated twice on later
            // resets.
            scannerStats = null;
        }
    }

    private void requestCameraPermission() {
        // A request already in flight is not repeated; this shares the state field with
        // openCamera()'s guard.
        if (state == SyledexState.REQUESTING_PERMISSION) return;
        state = SyledexState.REQUESTING_PERMISSION;
        BKDPermissionHelper.request(getContext(), Manifest.permission.CAMERA, new BKDPermissionHelper.PermissionCallback() {
            @Override
            public void onResult(int result) {
                // Any answer returns the state to CAMERA_NOT_READY, so a later openCamera() is not
                // blocked.
                state = SyledexState.CAMERA_NOT_READY;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // Permission is checked again before opening, and the open runs on the main
                    // thread after 300 ms.
                    if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> openCamera(), 300);
                    }
                } else {
                    // On denial, pending scan and start requests are dropped.
                    clearCallbackRefs();
                    decodeAwaitingCamera = false;
                    permissionRequested = false;
                }
            }
        });
    }

    /**
     * Same guard as requestCameraPermission(), but a grant only clears pending work and never
     * opens the camera. A denial only resets the state.
     */
    private void requestCameraPermissionQuiet() {
        if (state == SyledexState.REQUESTING_PERMISSION) return;
        state = SyledexState.REQUESTING_PERMISSION;
        BKDPermissionHelper.request(getContext(), Manifest.permission.CAMERA, new BKDPermissionHelper.PermissionCallback() {
            @Override
            public void onResult(int result) {
                state = SyledexState.CAMERA_NOT_READY;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    clearCallbackRefs();
                    decodeAwaitingCamera = false;
                    permissionRequested = false;
                }
            }
        });
    }
}
