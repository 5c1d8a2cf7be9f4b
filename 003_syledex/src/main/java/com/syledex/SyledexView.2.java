package com.syledex;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDToneGenerator;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@code SyledexView} class is the primary class which provides the API for camera operations, camera preview and barcode scanning.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback,
        CameraCallback {

  private static final String LOG_TAG = "SyledexView";
  ImageDecodeListener arDecodeCallback;
  public final AtomicBoolean isDecoding = new AtomicBoolean(false);
  public SyledexConfig config;
  SoftReference<SyledexResultCallback> resultCallbackRef;
  Syledex.BKImage currentImage;
  Syledex.BKImage lastImage;
  boolean cameraStarting = false;
  private final Set<String> cachedBarcodeKeys = new HashSet<>();
  boolean cameraOpenedFlag = true;
  private boolean closeAutoHide = false;
  private boolean cameraSessionActive = false;
  private boolean flashAutoRestore = false;
  private final Set<String> selectedTexts = new HashSet<>();
  private Boolean pendingFlag = false;
  private ViewGroup container;
  private SyledexCameraContainer previewContainer;
  private boolean restartCameraOnSurface = false;
  private final Handler uiHandler2 = new Handler(Looper.getMainLooper());
  private int frameCounter = 0;

  private boolean frontCameraActive = false;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private boolean limitReached = false;
  private int lastZoomStep;
  private float zoomThreshold = 0f;

  Bitmap bitmap = null;

  private final PowerSaver decoderQueue = new PowerSaver();

  private boolean customIconsEnabled = false;
  private boolean acceptingResults = true;
  private volatile Syledex.Result[] lastResults = new Syledex.Result[0];
  private final List<Bitmap> bitmapCache = new ArrayList<>();
  private final Map<String, Bitmap> thumbnailCache = new LinkedHashMap<>();
  private final AtomicBoolean busy = new AtomicBoolean(false);
  private final Set<String> recentBarcodeValues = new HashSet<>();
  /**
   * The manager which handles everything related to camera operations.
   */
  BKDCameraManager cameraManager;
  /**
   * The manager which handles everything related to overlays.
   */
  private BKDOverlayManager overlayManager;

  /**
   * State machine.
   */
  private SyledexState state;
  private boolean cameraStarted = false;
  private boolean decodingPaused = false;
  private boolean isCameraActive = false;
  float currentZoom = 1f;
  private boolean cameraStartPending = false;
  private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
  List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
  private Syledex.BKImage lastResultImage;
  private List<Syledex.Result> arResults = new ArrayList<>();
  private boolean permissionRequested;
  private boolean decodeAwaitingCamera;
  private boolean isResultPending = false;
  private boolean autoFlash = false;
  private BKDToneGenerator toneGenerator;
  private ImageButton flashButton;
  private ImageButton zoomButton;
  private List<Syledex.Result> pendingResults = new ArrayList<>();
  private List<Syledex.Result> pendingResults2 = new ArrayList<>();
  private boolean forceLegacyCamera = false;

  private boolean zoomedIn = false;
  private float zoomFactor = 1f;
  private Drawable lastFlashOnIcon = null;
  private Drawable lastFlashOffIcon = null;

  @Nullable
  private Integer activeTint = null;
  @Nullable
  private Integer flashButtonTint = null;
  private boolean showButtonTwo = false;
  private ImageButton closeButton;
  private SoftReference<FlashAvailableCallback> flashCallbackRef;
  private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
  private ArrayList<ValuePair<Date, String>> decodeLog;
  private BarcodeScannerStats scannerStats;
  private Runnable pendingRunnable;
  private Runnable loopRunnable;

  public boolean isForceLegacyCameraEnabled() {
    return forceLegacyCamera;
  }

  public void configureZoomButton(boolean show,
                                  float[] margins,
                                  float buttonSizeDp,
                                  @Nullable Integer buttonIconTint,
                                  @Nullable Integer buttonBackgroundDrawable,
                                  float buttonCornerRadius,
                                  float buttonPadding,
                                  boolean customZoomIconsEnabled,
                                  @Nullable Bitmap zoomOutIconBitmap,
                                  @Nullable Bitmap zoomInIconBitmap,
                                  float zoomFactorValue,
                                  float zoomStartValue) {
    // Without at least an X and a Y margin, nothing is configured and no button is created.
    if (margins == null || margins.length < 2) return;

    // capture tint for icon-state updates
    this.activeTint = buttonIconTint;
    this.showButtonTwo = show;
    this.customIconsEnabled = customZoomIconsEnabled;
    this.zoomThreshold = zoomStartValue;
    final float density = getContext().getResources().getDisplayMetrics().density;
    // Margins are in dp and negative values become 0. For example, 16 dp at density 2.75 gives 44
    // px.
    final int offsetX = Math.max(0, (int) (margins[0] * density));
    final int offsetY = Math.max(0, (int) (margins[1] * density));
    final int pad = (int) (buttonPadding * density);                        // inner padding (images)
    // The icon area is 2% larger than requested, and padding is added on both sides. For example,
    // 40 dp with 8 dp padding at density 3 gives 122 + 2 * 24 = 170 px.
    final int innerSize = (int) (buttonSizeDp * 1.02f * density);
    final int size = innerSize + pad * 2;
    final int corner = (int) (buttonCornerRadius * density);
    // The field starts at 1, so this only replaces a factor left at exactly 0.
    if (zoomFactor == 0) zoomFactor = zoomStartValue;
    // The button is created only once. Its click listener keeps the zoom values and tint from this
    // first call, while later calls change only the look and layout.
    if (zoomButton == null) {
      zoomButton = new ImageButton(getContext());
      zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      zoomButton.setAdjustViewBounds(true);

      zoomButton.setOnClickListener(v -> {
        zoomedIn = !zoomedIn;
        // setZoomFactor recomputes zoomedIn from the threshold, so the final state follows the
        // factor rather than the toggle. A zoomFactorValue at or below zoomStartValue leaves it
        // not zoomed in.
        this.zoomFactor = zoomedIn ? zoomFactorValue : zoomStartValue;
        updateZoomIcon(zoomedIn, buttonIconTint);
        setZoomFactor(this.zoomFactor);
      });

      addView(zoomButton);
    }

    // ---- Background drawable ----
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    if (buttonBackgroundDrawable != null) {
      bg.setColor(buttonBackgroundDrawable);
    } else {
      bg.setColor(Color.TRANSPARENT);
    }
    bg.setCornerRadius(corner);
    zoomButton.setBackground(bg);

    zoomButton.setPadding(pad, pad, pad, pad);

    // ---- Choose icon sources (custom or internal) ----
    Drawable onIconDrawable, offIconDrawable;

    if (customZoomIconsEnabled) {
      if (zoomInIconBitmap != null) {
        onIconDrawable = new BitmapDrawable(getContext().getResources(), zoomInIconBitmap);
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        if (buttonIconTint != null) (onIconDrawable = onIconDrawable.mutate()).setTint(buttonIconTint);
        else onIconDrawable.clearColorFilter();
      } else {
        onIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_in_24);
        int tintColor = buttonIconTint != null ? buttonIconTint : Color.WHITE;
        if (onIconDrawable != null) (onIconDrawable = onIconDrawable.mutate()).setTint(tintColor);
      }


      if (zoomOutIconBitmap != null) {
        offIconDrawable = new BitmapDrawable(getContext().getResources(), zoomOutIconBitmap);
        if (buttonIconTint != null) (offIconDrawable = offIconDrawable.mutate()).setTint(buttonIconTint);
        else offIconDrawable.clearColorFilter();
      } else {
        offIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_out_24);
        int tintColor = buttonIconTint != null ? buttonIconTint : Color.WHITE;
        if (offIconDrawable != null) (offIconDrawable = offIconDrawable.mutate()).setTint(tintColor);
      }
    } else {
      onIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_in_24);
      offIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_zoom_out_24);
      int tintColor = buttonIconTint != null ? buttonIconTint : Color.WHITE;
      if (onIconDrawable != null) (onIconDrawable = onIconDrawable.mutate()).setTint(tintColor);
      if (offIconDrawable != null) (offIconDrawable = offIconDrawable.mutate()).setTint(tintColor);
    }

    this.lastFlashOnIcon = onIconDrawable;
    this.lastFlashOffIcon = offIconDrawable;
    Drawable drawable = zoomedIn ? onIconDrawable : offIconDrawable;
    zoomButton.setImageDrawable(drawable);
    // Posted so width and height are measured first. The margin is clamped to keep the button
    // inside the view. For example, w = 300, size = 170 and offsetX = 200 give x = 130, and a view
    // smaller than the button gives 0.
    post(() -> {
      final int w = getWidth();
      final int h = getHeight();

      int x = Math.min(offsetX, Math.max(0, w - size));
      int y = Math.min(offsetY, Math.max(0, h - size));

      LayoutParams lp;
      // Existing RelativeLayout params are reused and only resized and given position rules.
      if (zoomButton.getLayoutParams() instanceof LayoutParams) {
        lp = (LayoutParams) zoomButton.getLayoutParams();
      } else {
        lp = new LayoutParams(size, size);
      }
      lp.width = size;
      lp.height = size;


      lp.addRule(ALIGN_PARENT_TOP);
      lp.addRule(ALIGN_PARENT_LEFT);
      lp.setMargins(x, y, 0, 0);

      zoomButton.setLayoutParams(lp);
    });


    // The button stays hidden until startScanning shows it when show was true.
    zoomButton.setVisibility(INVISIBLE);
  }

  private boolean flashEnabled = false;

  //CAMERA OPERATIONS CALLBACKS

  private Handler uiHandler;
  /**
   * Sets preview frames callback.
   * This callback is used to iterate through all image frames using onPreviewFrame() method.
   *
   * @param previewFramesCallback the callbacks
   */
  public void setPreviewFramesCallback(SyledexPreviewFramesCallback previewFramesCallback) {
    // Callbacks are held through SoftReference and can be cleared under memory pressure, so
    // callers must keep their own reference.
    this.previewFramesCallbackRef = new SoftReference<>(previewFramesCallback);
  }

  private SoftReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;

  /**
   * Sets performance callback.
   * This callback is used to retrieve runtime performance metrics.
   *
   * @param performanceCallback the callback.
   */
  public void setPerformanceCallback(SyledexPerformanceCallback performanceCallback) {
    this.performanceCallbackRef = new SoftReference<>(performanceCallback);
  }

  private SoftReference<SyledexPerformanceCallback> performanceCallbackRef;

  /**
   * Sets camera callback.
   * This callback is called when {@code SyledexView} camera is ready or something went wrong while opening camera.
   *
   * @param cameraCallback the callback.
   */
  public void setCameraCallback(CameraCallback cameraCallback) {
    this.cameraCallbackRef = new SoftReference<>(cameraCallback);
  }

  private SoftReference<CameraCallback> cameraCallbackRef;

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    SyledexLog.i(LOG_TAG, "surfaceCreated: " + holder);
    toneGenerator = new BKDToneGenerator(getContext());
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    SyledexLog.d(LOG_TAG, "surfaceChanged: " + holder + " " + width + " x " + height);
    isCameraActive = true; // Mark camera as active

    // The camera reopens only after surfaceDestroyed set restartCameraOnSurface and a start is
    // still pending. The initial zoom is set before openCamera so the reopened session starts at
    // it.
    if (restartCameraOnSurface && cameraStartPending) {
      cameraManager.getCameraParams(); // Reload camera parameters
      // Set initial zoom before opening camera
      if (currentZoom != 1f) {
        cameraManager.setInitialZoom(currentZoom);
      }
      cameraManager.openCamera(previewContainer.getSurfaceView());
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          arDecodeCallback.resume();
        }
      }, 200);

      restartCameraOnSurface = false;
    }

  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    SyledexLog.i(LOG_TAG, "surfaceDestroyed: " + holder);
    // Overlay updates and AR decoding stop before the camera closes, so no frame work runs against
    // a closed camera. The restart flag lets the next surfaceChanged reopen it.
    stopOverlayLoop();

    if (container != null) {
      container.removeOnLayoutChangeListener(layoutChangeListener);
    }

    arDecodeCallback.pause();
    cameraManager.closeCamera();
    restartCameraOnSurface = true;
    // The tone generator is released with the surface and a new one is created in surfaceCreated.
    toneGenerator.release();

  }

  @Override
  public void onCameraReady() {
    String logMessage = "Camera is ready";
    SyledexLog.i(LOG_TAG, logMessage);
    state = SyledexState.CAMERA_READY;

    resumeOperations();

    // Both blocks can call startScanning. resultCallbackRef.get() may return null if the reference
    // was cleared.
    if (isCameraActive && autoFlash && isResultPending && !cameraStarted && !decodingPaused) {
      startScanning(resultCallbackRef.get());
    }
    if (isCameraActive && autoFlash && isResultPending && !cameraStarted) {
      if (!config.isCloseSessionOnResultEnabled()) {
        startScanning(resultCallbackRef.get());
      }
    }

    if (cameraCallbackRef != null) {
      // uiHandler must be assigned before any camera event arrives, or posting throws
      // NullPointerException. The callback runs on that handler's thread, not here.
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // The reference may have been cleared between posting and running, hence the null check.
          CameraCallback callback = cameraCallbackRef.get();
          if (callback != null) {
            callback.onCameraReady();
          }
        }
      });
    }
  }

  @Override
  public void onCameraFailedToOpen(String message) {
    SyledexLog.e(LOG_TAG, message);
    state = SyledexState.CAMERA_NOT_READY;

    resumeOperations();
    if (cameraCallbackRef != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          CameraCallback callback = cameraCallbackRef.get();
          if (callback != null) {
            callback.onCameraFailedToOpen(message);
          }
        }
      });
    }
  }

  @Override
  public void onCameraOpened() {
    Handler handler = new Handler(Looper.getMainLooper());
    // The frozen frame stays visible for 150 ms after open before it is hidden.
    handler.postDelayed(() -> {
      hideFrozenFrame();
      cameraOpenedFlag = true;
    }, 150);
  }

  //CAMERA OPERATIONS

  /**
   * @return current state of the {@code SyledexView}
   */
  public SyledexState getSyledexState() {
    return state;
  }

  /**
   * Gets the maximum camera zoom factor available from the camera of the device.
   *
   * @param maxZoomAvailableCallback the callback which will be called when maximum zoom factor is calculated.
   */
  public void getMaxZoomFactor(MaxZoomAvailableCallback maxZoomAvailableCallback) {
    // Without permission, the callback is stored and no answer is given now. With permission, it
    // is answered synchronously on this thread.
    if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
      maxZoomCallbackRef = new SoftReference<>(maxZoomAvailableCallback);
      requestCameraPermissionQuiet();
    } else {
      cameraManager.getCameraParams();
      maxZoomAvailableCallback.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
    }
  }


  public void setZoomFactor(float factor) {
    zoomFactor = factor;
    if (zoomButton != null) {
      // A factor equal to the threshold counts as not zoomed in. With threshold 1.0, a factor of
      // 2.0 sets zoomedIn. The icon flag passed is always the opposite of zoomedIn.
      if (factor > zoomThreshold) {
        zoomedIn = true;
        updateZoomIcon(false, activeTint);
      } else {
        zoomedIn = false;
        updateZoomIcon(true, activeTint);
      }
    }
    // With preview running, the zoom is applied now and remembered in currentZoom, which
    // surfaceChanged reapplies on reopen. Otherwise it is stored as the zoom for the next open.
    if (isPreviewActive()) {
      currentZoom = factor;
      cameraManager.setCameraZoom(factor);
    } else {
      cameraManager.setInitialZoom(factor);
    }
  }

  public void setZoomFactorInitial(float factor) {
    cameraManager.setInitialZoom(factor);
  }

  public void isFlashAvailable(FlashAvailableCallback flashAvailableCallback) {
    // As with the max zoom query, the answer is deferred until permission is handled.
    if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
      flashCallbackRef = new SoftReference<>(flashAvailableCallback);
      requestCameraPermissionQuiet();
    } else {
      cameraManager.getCameraParams();
      flashAvailableCallback.onFlashAvailable(cameraManager.isFlashAvailable());
    }
  }

  public void setFlashEnabled(boolean enabled) {
    flashEnabled = enabled;
    if (flashButton != null) {
      updateFlashIcon(enabled, flashButtonTint);
    }

    // Outside an active preview, the flash state is only stored for the next camera open.
    if (isPreviewActive()) {
      cameraManager.setFlashState(enabled);
    } else {
      cameraManager.setInitialFlash(enabled);
    }
  }

  public void setFlashInitial(boolean enabled) {
    cameraManager.setInitialFlash(enabled);
  }


  /**
   * Sets autofocus and exposure to operate only in the center of the {@code SyledexView}.
   *
   * @param enabled enables/disables this feature.
   */
  public void setCentricFocusAndExposure(boolean enabled) {
    cameraManager.setAutoFocusCenter(enabled);
  }

  /**
   * Value can be 0 for minimum or any int value for adding exposure.
   *
   * @param value value
   */
  public void setDynamicExposure(int value) {
    cameraManager.setDynamicExposure(value);

  }

  /**
   * Enables or disables video stabilization.
   *
   * @param enabled enables/disables video stabilization.
   */
  public void setVideoStabilization(boolean enabled) {
    cameraManager.setVideoStabilization(enabled);
  }

  /**
   * Sets the camera, back facing or front facing.
   *
   * @param cameraPosition the camera position
   */
  public void setCamera(SyledexCameraPosition cameraPosition) {
    cameraManager.setCamera(cameraPosition);
    isCameraActive = true;

    // frontCameraActive later decides whether startScanning shows or hides the flash button.
    if (cameraPosition == SyledexCameraPosition.FRONT) {
      frontCameraActive = true;
    } else {
      frontCameraActive = false;
    }
    // A running session is reopened only when the requested lens differs from the open one.
    // Otherwise the choice takes effect on the next open.
    if (cameraSessionActive) {
      if (cameraPosition == SyledexCameraPosition.FRONT &&
              cameraManager.getCurrentCameraPosition() != CameraCharacteristics.LENS_FACING_FRONT) {
        cameraManager.closeCamera(); // Close the current session
        cameraManager.openCamera(previewContainer.getSurfaceView());
      } else if (cameraPosition == SyledexCameraPosition.BACK &&
              cameraManager.getCurrentCameraPosition() != CameraCharacteristics.LENS_FACING_BACK) {
        cameraManager.closeCamera(); // Close the current session
        cameraManager.openCamera(previewContainer.getSurfaceView());
      }
    }
  }

  /**
   * Starts the camera.
   * The {@code SyledexView} will start preview, but no frame process will be done (scanning) until startScanning() method is called.
   */
  public void startCamera() {
    // Calling this while preview is active does nothing.
    if (isPreviewActive()) {


      return;
    }
    if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
      permissionRequested = true;
      requestCameraPermission();
    } else if (isCameraReady()) {
      cameraStartPending = true;
      cameraSessionActive = true;
      boolean mirrorImages = true;
      if (config.isRegionOfInterestVisible()) {
        overlayManager.addROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0.0F, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), mirrorImages, config.isScanningIndicatorAlwaysVisible());
      }

      cameraStarting = false;
      // A resolution change restarts the camera through the manager, and the state is not set to
      // PREVIEW_ACTIVE on this path.
      if (config != null && cameraManager.getCameraResolution() != config.getSyledexResolution()) {
        permissionRequested = true;
        cameraManager.setCameraResolution(config.getSyledexResolution(), true);
      } else {
        state = SyledexState.PREVIEW_ACTIVE;
        cameraManager.startCameraPreview();
      }
    } else {
      permissionRequested = true;
      if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
        // Opening is retried after a 300 ms delay, and only if permission is granted.
        new Handler(Looper.getMainLooper()).postDelayed(this::openCamera, 300);
      }
    }
  }

  //SCANNING

  /**
   * Starts the barcode scanning process.
   * This method will start operating on each frame.
   *
   * @param resultCallback the callback which receives the scanning results.
   *                       <br><br>{@link SyledexView#startCamera()}
   * @throws NullPointerException if the config property is not set.
   */
  public void startScanning(SyledexResultCallback resultCallback) throws NullPointerException {
    setPowerSavingLevel(config.getPowerSavingMode());
    clearAllResultsForPowerSavingMode();
    isDecoding.set(false);
    if (closeAutoHide) {
      post(() -> closeButton.setVisibility(VISIBLE));
    }
    // Flash is reapplied from the stored flashEnabled, which stopScanning resets to false. The
    // button is hidden while the front camera is active.
    if (flashAutoRestore) {
      setFlashEnabled(flashEnabled);
      updateFlashIcon(flashEnabled, flashButtonTint);
      if (frontCameraActive) {
        post(() -> flashButton.setVisibility(INVISIBLE));
      } else {
        post(() -> flashButton.setVisibility(VISIBLE));
      }
    }
    // The zoom is set both as the initial value and as the live value, so it holds whether or not
    // preview has started yet.
    if (showButtonTwo) {
      post(() -> zoomButton.setVisibility(VISIBLE));
      setZoomFactorInitial(zoomFactor);
      setZoomFactor(zoomFactor);
    }
    decodingPaused = false;
    acceptingResults = true;
    busy.set(false);
    if (config == null) {
      throw new NullPointerException("config property needs to be set in order to start scanning process");
    }
    ensureArActive();
    cameraStarting = false;
    // A continuous AR session rewrites the shared config: no vibration, up to 200 results,
    // multicode caching off, ID documents and Dotcode disabled. Nothing in stopScanning restores
    // these values.
    if (!config.isCloseSessionOnResultEnabled() && config.arConfig.arMode != SyledexARMode.OFF) {
      config.setVibrateOnSuccessEnabled(false);
      config.getDecoderConfig().maximumResultsCount = 200;
      SyledexConfig.SetMulticodeCachingEnabled(false);
      SyledexConfig.SetMulticodeCachingDuration(0);
      config.getDecoderConfig().IDDocument.enabled = false;
      config.getDecoderConfig().Dotcode.enabled = false;
    }
    // While decoding is already active, the new resultCallback is ignored and the earlier callback
    // stays in use.
    if (state == SyledexState.DECODING_ACTIVE) {
    } else {
      this.resultCallbackRef = new SoftReference<>(resultCallback);
      this.autoFlash = true;

      if (!BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
        this.decodeAwaitingCamera = true;
        this.requestCameraPermission();
      } else if (this.isCameraReady() || this.state == SyledexState.PREVIEW_ACTIVE) {
        // A resolution mismatch defers decoding until the camera has reopened at the configured
        // resolution.
        if (this.isCameraReady() && this.cameraManager.getCameraResolution() != this.config.getSyledexResolution()) {
          this.decodeAwaitingCamera = true;
          this.cameraManager.setCameraResolution(this.config.getSyledexResolution(), true);
        } else {
          this.cameraStartPending = true;


          startCamera();
          if (this.cameraStarted) {
            this.state = SyledexState.PREVIEW_ACTIVE;
            this.cameraStarted = false;
          } else {
            arDecodeCallback.resume();

            this.isResultPending = true;
            this.state = SyledexState.DECODING_ACTIVE;
          }

          if (this.config.isLocationInPreviewEnabled()) {
            if (config.arConfig.arMode == SyledexARMode.OFF || config.isCloseSessionOnResultEnabled()) {
              this.overlayManager.addLocationOverlay();
            } else {
              this.overlayManager.addLocationCacheOverlay();
            }
          }

          this.pendingFlag = false;
        }
      } else {
        // The camera is not ready yet, so decoding waits and opening is retried after 300 ms.
        this.decodeAwaitingCamera = true;
        if (BKDPermissionHelper.hasPermission(getContext(), Manifest.permission.CAMERA)) {
          new Handler(Looper.getMainLooper()).postDelayed(this::openCamera, 300);
        }
      }
    }


    // Statistics start fresh on every start, and only when a performance callback is set.
    if (performanceCallbackRef != null) {
      invalidateStats();
      scannerStats = new BarcodeScannerStats(performanceCallbackRef);
    }
  }

  public void stopScanning() {
    // Flash and zoom return to their defaults, so the next start begins with flash off and a
    // factor of 1.
    acceptingResults = true;
    flashEnabled = false;
    zoomFactor = 1f;
    clearAllResultsForPowerSavingMode();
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
    limitReached = false;
    // Each teardown step is isolated, so one failure does not stop the remaining cleanup.
    try {
      arDecodeCallback.pause();
    } catch (Throwable ignored) {/* ignore */}
    try {
      stopOverlayLoop();
    } catch (Throwable ignored) {/* ignore */}
    this.overlayManager.reset();
    try {
      // The busy flag admits only one session-end emission; startScanning clears it again. The
      // result lists are copied here because they are cleared further down in this method, so this
      // block must stay before those clears.
      if (this.config != null && this.config.arConfig != null
              && this.config.arConfig.emitResultsAtSessionEndOnly
              && this.busy.compareAndSet(false, true)) {
        final SyledexARMode emitMode = this.config.arConfig.arMode;
        final Syledex.BKImage as = this.lastResultImage;
        // InteractiveDisabled emits the AR results through notifyResults. The interactive and
        // non-interactive modes emit the pending results through dispatchAllResults. Empty lists
        // emit nothing.
        if (emitMode == SyledexARMode.InteractiveDisabled) {
          List<Syledex.Result> rs =
                  (this.arResults != null) ? new ArrayList<>(this.arResults) : Collections.emptyList();
          if (!rs.isEmpty()) {
            this.notifyResults(rs, as);
          }
        } else if (emitMode == SyledexARMode.InteractiveEnabled || emitMode == SyledexARMode.NonInteractive) {
          List<Syledex.Result> rs =
                  (this.pendingResults != null) ? new ArrayList<>(this.pendingResults) : Collections.emptyList();
          if (!rs.isEmpty()) {
            this.dispatchAllResults(rs, as);
          }
        }
      }
    } catch (Throwable t) {
      Log.e(LOG_TAG, "stopScanning: session-end emit failed", t);
    }
    this.bitmapCache.clear();
    this.thumbnailCache.clear();
    this.cachedBarcodeKeys.clear();
    this.cameraStarting = false;
    try {
      this.recentBarcodeValues.clear();
    } catch (Throwable ignored) {
    }
    try {
      this.hideFrozenFrame();
    } catch (Throwable ignored) {/* ignore */}
    try {
      this.cacheEntries.clear();
    } catch (Throwable ignored) {/* ignore */}
    try {
      this.visibleEntries.clear();
    } catch (Throwable ignored) {/* ignore */}
    try {
      this.selectedTexts.clear();
    } catch (Throwable ignored) {/* ignore */}
    try {
      this.arResults.clear();
    } catch (Throwable ignored) {/* ignore */}
    try {
      this.pendingResults.clear();
    } catch (Throwable ignored) {/* ignore */}
    try {
      this.pendingResults2.clear();
    } catch (Throwable ignored) {/* ignore */}
    this.decodeLog = new ArrayList<>();
    this.decodingPaused = false;
    try {
      this.invalidateStats();
    } catch (Throwable ignored) {/* ignore */}
    this.isResultPending = false;
    // This is computed before the camera is closed, which would change both inputs.
    final boolean shouldTearDownPreview = this.isPreviewActive() || this.cameraSessionActive;
    if (shouldTearDownPreview) {
      this.state = SyledexState.PREVIEW_ACTIVE;
      this.cameraStartPending = false;
      try {
        overlayManager.removeLocationOverlay();
      } catch (Throwable ignored) {/* ignore */}
      try {
        overlayManager.removeROIOverlay();
      } catch (Throwable ignored) {/* ignore */}
      try {
        this.stopPreview();
      } catch (Throwable ignored) {/* ignore */}
      try {
        this.cameraManager.closeCamera();
      } catch (Throwable ignored) {/* ignore */}
      this.cameraSessionActive = false;
    }
    try {
      // The next camera open starts unzoomed, matching the reset zoomFactor above.
      this.cameraManager.setInitialZoom(1.0f);
    } catch (Throwable ignored) {/* ignore */}
  }

}
