package com.syledex;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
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
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives preview frames and camera events itself and rebuilds its surface, camera orientation
 * and ROI overlay when its size changes.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    /**
     * Timestamp and duration of a single decode.
     */
    public static class DecodeEntry {
        public final long timestampMs;
        public final long decodeTimeMs;

        public DecodeEntry(long timestampMs, long decodeTimeMs) {
            this.timestampMs = timestampMs;
            this.decodeTimeMs = decodeTimeMs;
        }
    }

    private static final String LOG_TAG = "SyledexView";

    static ImageView frozenFrameView;
    Syledex.BKImage currentImage2;
    Syledex.BKImage currentImage3;
    private int viewWidth = 0;
    private int viewHeight = 0;
    Bitmap bitmap = null;
    Bitmap overlayBitmap = null;
    private final PowerSaver decoderQueue = new PowerSaver();
    private float zoomThreshold = 0.0F;
    public final Deque<DecodeEntry> decodeHistory = new LinkedList<>();
    /**
     * Total time spent decoding within the last second.
     */
    public long spentMsInLastSecond = 0L;
    private boolean isCameraActive = false;
    /**
     * Cumulative OCR processing time.
     */
    public long totalOCRTime = 0L;
    /**
     * Cumulative barcode processing time.
     */
    public long totalBarcodeTime = 0L;
    public long pendingOCRTime = 0L;
    public long pendingBarcodeTime = 0L;
    private int decodeCounter = 0;
    private boolean frontCameraActive = false;
    boolean previewStarted = false;
    private boolean resultsHandled = false;
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Flag indicating whether barcode results should be accepted.
     */
    private boolean acceptingResults = true;
    private long lastDecodeTimestamp = 0L;
    private final Set<String> cachedBarcodeKeys = new HashSet<>();
    boolean resultsUpdated = false;
    private final Map<String, Bitmap> thumbnailCache = new LinkedHashMap<>();
    private final List<Bitmap> bitmapCache = new ArrayList<>();
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private volatile Syledex.Result[] lastResults = new Syledex.Result[0];
    private final Set<String> recentBarcodeValues = new HashSet<>();
    /**
     * Provides posting of UI tasks back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    BKDCameraManager cameraManager;
    boolean cameraOpenedFlag = true;
    float currentZoom = 1.0F;
    private boolean cameraSessionActive = false;
    private boolean autoFlash = false;
    private boolean arSessionActive = false;
    private final Map<String, Syledex.BKLocation> locationsByText = new HashMap<>();
    private final Set<String> selectedTexts = new HashSet<>();
    private int imageWidth = 0;
    private SyledexARMode arMode = null;
    private Syledex.BKImage currentImage;
    private int frameIndex = 0;
    int offsetX = 0;
    int offsetY = 0;
    boolean mirrorBitmap = false;
    private List<Syledex.Result> confirmedResults = new ArrayList<>();
    private List<Syledex.Result> pendingResults2 = new ArrayList<>();
    private List<Syledex.Result> lastBatch = new ArrayList<>();
    private List<Syledex.Result> previousBatch = new ArrayList<>();
    private Syledex.BKImage lastResultImage;
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
    private List<BarcodeCacheEntry> renderCache = new ArrayList<>();
    private List<BarcodeCacheEntry> recentEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();
    List<Syledex.BKLocation> overlayLocations = new ArrayList<>();
    private Syledex.Result[] detectedResults = new Syledex.Result[0];
    private boolean isResultPending = false;
    private ViewGroup container;
    private SyledexCameraContainer previewContainer;
    private boolean restartCameraOnSurface = false;
    private boolean cameraStartPending = false;
    private BKDOverlayManager overlayManager;
    /**
     * Current decoder state.
     */
    private SyledexState state;
    private boolean cameraStarted = false;
    private boolean decodingPaused = false;
    private boolean permissionRequested;
    private boolean decodeAwaitingCamera;
    private BKDToneGenerator toneGenerator;
    private Vibrator vibrator;
    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();
    private ArrayList<Syledex.Result[]> pendingHistory = new ArrayList<>();
    public SyledexConfig config;
    private boolean forceLegacyCamera;
    private long lastFrameTime = 0L;
    private int errorCount = 0;
    private final AtomicInteger frameCounter = new AtomicInteger(0);
    private ImageButton flashButton;
    private ImageButton zoomButton;
    private boolean zoomedIn = false;
    private float zoomFactor = 1.0F;
    private Drawable lastFlashOnIcon = null;
    private Drawable lastFlashOffIcon = null;
    private boolean flashEnabled = false;
    private Drawable flashOnIcon = null;
    private Drawable flashOffIcon = null;
    private final int flashOnIconRes = R.drawable.outline_flash_on_24;
    private final int flashOffIconRes = R.drawable.outline_flash_off_24;
    SoftReference<SyledexResultCallback> resultCallbackRef;
    private SoftReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    private SoftReference<SyledexPerformanceCallback> performanceCallbackRef;
    private SoftReference<CameraCallback> cameraCallbackRef;
    private SoftReference<FlashAvailableCallback> flashAvailableCallbackRef;
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Bitmap scratchBitmap1 = null;
    private Bitmap scratchBitmap2 = null;
    private Bitmap scratchBitmap3 = null;
    private Bitmap scratchBitmap4 = null;
    public final AtomicBoolean isDecoding = new AtomicBoolean(false);
    List<Syledex.Result> selectedResults = new ArrayList<>();
    private Handler uiHandler;
    @Nullable
    private Integer activeTint = null;
    /**
     * Current tint applied to the flash button icon.
     */
    @Nullable
    private Integer flashButtonTint = null;
    private BKImageDecodeListener imageDecodeListener;
    ImageDecodeListener arDecodeCallback;
    private BKDResultListener resultListener;
    private ArrayList<ValuePair<Date, String>> decodeLog;
    private BarcodeScannerStats scannerStats;
    private Boolean pendingFlag = Boolean.FALSE;
    private Syledex.Result[] previousResults = null;
    private Syledex.BKImage previousImage = null;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRunnable;
    private boolean isOverlayLoopRunning = false;
    private final Handler overlayLoopHandler = new Handler(Looper.getMainLooper());
    private Runnable overlayLoopTask;
    private byte[] frameBytes;
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    private int arFlags;
    private int frameRotation;
    private ImageButton closeButton;
    private long lastEventTimeMs = 0L;
    private long lastUpdateTimeMs = 0L;
    private boolean closeAutoHide = false;
    private boolean flashAutoRestore = false;
    private boolean buttonsShown = false;
    private int frameCount;
    private final List<Syledex.Result> trackedBatch = new ArrayList<>();
    private final Set<String> decodedTexts = new HashSet<>();
    private int previewWidth;
    private int previewHeight;
    private int previewOffsetX;
    private int previewOffsetY;
    private int previewRotation;
    Bitmap debugBitmap;
    Bitmap arBitmap;

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
            Rect newRect = new Rect(left, top, right, bottom);

            // A zero old size means the first layout pass, so nothing is redone until the view has
            // been laid out once.
            if (cameraManager != null && oldRect.width() > 0 && oldRect.height() > 0) {
                boolean sizeChanged =
                        oldRect.height() != newRect.height() || oldRect.width() != newRect.width();

                // Only a change in width or height counts. A move with the same size does not
                // restart orientation handling.
                if (sizeChanged) {
                    ((View) previewContainer.getSurfaceView()).requestLayout();
                    cameraManager.updateCameraOrientation();
                    updateRoiOverlay(true);

                    SyledexLog.i(LOG_TAG, "Orientation is changed");
                }
            }
        }
    };

    /**
     * Select all BarcodeCacheEntry items that are currently marked visible
     * and dispatch their corresponding results via dispatchResults.
     */
    public void selectVisibleBarcodes() {
        // Results are keyed by text, so two detected results with the same text collapse into the
        // later one.
        Map<String, Syledex.Result> resultsMap = new HashMap<>();

        for (Syledex.Result result : detectedResults) {
            resultsMap.put(result.textualData, result);
        }

        boolean anySelected = false;

        // Only visible entries whose text is not already in selectedTexts are taken. This makes a
        // second call for the same barcode a no-op.
        for (BarcodeCacheEntry entry : cacheEntries) {
            if (!entry.isVisible) continue;

            String text = entry.textualData;
            if (selectedTexts.contains(text)) continue;

            Syledex.Result res = resultsMap.get(text);
            if (res == null) {
                Log.w("Gesture", "No Syledex result found for cached entry: " + text);
                continue;
            }
            // Selection is recorded only in InteractiveDisabled mode. In any other mode the loop
            // selects nothing and nothing is dispatched.
            if (config.arConfig.arMode == SyledexARMode.InteractiveDisabled) {
                // marca como selecionado (evita duplicatas futuras)
                selectedTexts.add(text);
                playSuccessBeep();

                // acrescenta ao buffer de resultados AR
                arResults.add(res);
                anySelected = true;

                // se já atingiu o limite, bloqueie novos resultados
                if (config.arConfig.resultLimit == selectedTexts.size()) {
                    acceptingResults = false;
                }

                if (config.arConfig.emitResultsAtSessionEndOnly) {
                    // A thumbnail is built once per text. A later selection with the same text
                    // keeps the first crop.
                    if (!thumbnailCache.containsKey(text)) {
                        try {
                            Syledex.BKImage frame = lastResultImage;
                            // The thumbnail comes from the last result image, not from the frame
                            // each entry was detected in.
                            if (frame != null && frame.pixels != null && frame.pixels.length > 1) {
                                // cria o bitmap da imagem registrada
                                Bitmap src = BarcodeRenderer.createThumbnail(frame);

                                if (src != null && src.getWidth() > 0 && src.getHeight() > 0) {
                                    // pega a localização (polígono/pontos)
                                    Syledex.BKLocation loc = res.getLocationFromExtras("picture") != null ? res.getLocationFromExtras("picture") :
                                            res.getLocationFromExtras("main") != null ? res.getLocationFromExtras("main") : res.location;
                                    if (loc != null) {
                                        Syledex.BKPoint[] points = loc.points;
                                        if (points != null) {
                                            // corta a região original da imagem
                                            Bitmap cropped = BarcodeRenderer.cropPolygon(
                                                    src,
                                                    points,
                                                    10f,   // margem de padding para não cortar bordas
                                                    0f,
                                                    getDisplayRotationDegrees(),
                                                    getContext()
                                            );

                                            // A failed crop leaves the text selected and its
                                            // result dispatched, just without a thumbnail.
                                            if (cropped != null) {
                                                // adiciona ao cache
                                                thumbnailCache.put(text, cropped);
                                                bitmapCache.add(cropped);
                                                recentBarcodeValues.add(text);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while building the thumbnail is only logged. The
                            // selection and beep above have already happened.
                            Log.e("Gesture", "Failed to build thumbnail for: " + text, ex);
                        }
                    }
                }
            }

        }

        if (anySelected) {
            // dispara os resultados somente para os itens selecionados
            dispatchResults(arResults, lastResultImage);
        }
    }

    /**
     * Create (if necessary) and configure the close button that stops scanning.
     */
    public void configureCloseButton(boolean autoHide, float[] margins, float sizeDp, @Nullable Integer iconTint, @Nullable Integer backgroundColor, float radius, float spam, boolean useExternalIcon, @Nullable Bitmap icon, @Nullable Runnable callback) {
        // Fewer than two margin values leave the button untouched, including its existing icon and
        // visibility.
        if (margins == null || margins.length < 2) return;

        final float density = getContext().getResources().getDisplayMetrics().density;
        // Margins are truncated to whole dp before scaling, so 10.7 dp at density 2 gives 20 px,
        // not 21.
        final int offsetX = (int) margins[0];
        final int offsetY = (int) margins[1];
        final int padding = (int) (spam * density);
        // For example, with sizeDp 24, spam 8 and density 2, padding is 16 and totalSize is
        // (int)48.96 + 32 = 80 px.
        final int totalSize = (int) (sizeDp * 1.02 * density) + padding * 2;
        // Negative margins are clamped to zero, so the button never starts above or left of the
        // view's edge.
        final int marginX = Math.max(0, (int) (offsetX * density));
        final int marginY = Math.max(0, (int) (offsetY * density));
        final int corner = (int) (radius * density);

        closeAutoHide = autoHide;

        // The button and its click listener are created only once. The callback given on the first
        // call stays in use even if later calls pass a different one.
        if (closeButton == null) {
            closeButton = new ImageButton(getContext());
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setAdjustViewBounds(true);
            closeButton.setOnClickListener(v -> {
                stopScanning();
                if (callback != null) {
                    callback.run();
                }
            });
            addView(closeButton);
        }

        // Use the external bitmap only when requested and provided, otherwise the default icon
        Drawable drawable = null;
        if (useExternalIcon) {
            if (icon != null) {
                drawable = new BitmapDrawable(getContext().getResources(), icon);
                if (iconTint != null) {
                    // mutate() gives this drawable its own state, so the tint does not leak into
                    // other users of the same bitmap or resource.
                    drawable = drawable.mutate();
                    drawable.setTint(iconTint);
                } else {
                    // No tint set, clear any color filter
                    drawable.clearColorFilter();
                }
            } else {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_close_24);
                int tint = (iconTint != null) ? iconTint : Color.WHITE;
                if (drawable != null) {
                    drawable = drawable.mutate();
                    drawable.setTint(tint);
                }
            }
        } else {
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_close_24);
            int tint = (iconTint != null) ? iconTint : Color.WHITE;
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setTint(tint);
            }
        }

        if (drawable != null) {
            closeButton.setImageDrawable(drawable);
        }

        //===== Create rounded rectangle background ==========//
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.RECTANGLE);
        // With no background colour, the rounded background is transparent and only the padding
        // and corner radius take effect.
        int color = (backgroundColor != null) ? backgroundColor : Color.TRANSPARENT;
        backgroundShape.setColor(color);
        backgroundShape.setCornerRadius(corner);
        closeButton.setBackground(backgroundShape);
        closeButton.setPadding(padding, padding, padding, padding);


        // Positioning is posted so it runs after layout, when getWidth() and getHeight() hold real
        // sizes instead of zero.
        post(() -> {
            int containerWidth = getWidth();
            int containerHeight = getHeight();

            // If the view is smaller than the button, the limit is zero and the button is pinned
            // to the top-left corner.
            int maxX = Math.max(0, containerWidth - totalSize);
            int maxY = Math.max(0, containerHeight - totalSize);

            // The button is kept fully inside the view. For example, width 1080, size 80 and
            // margin 2000 give x = 1000.
            int safeX = Math.min(marginX, maxX);
            int safeY = Math.min(marginY, maxY);

            // Configure logic position
            LayoutParams params;
            // Existing RelativeLayout params are reused so that rules set earlier are kept. Other
            // param types are replaced.
            if (closeButton.getLayoutParams() instanceof LayoutParams) {
                params = (LayoutParams) closeButton.getLayoutParams();
            } else {
                params = new LayoutParams(totalSize, totalSize);
            }
            params.width = totalSize;
            params.height = totalSize;
            // Margins are measured from the top-left corner of this view.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(safeX, safeY, 0, 0);
            closeButton.setLayoutParams(params);
        });

        // Each call leaves the button invisible, even if it was showing before. This runs before
        // the posted positioning.
        closeButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Create (if necessary) and configure the flash button that sets the camera torch.
     */
    public void configureFlashButton(boolean autoRestore, float[] margins, float sizeDp, @Nullable Integer overrideTint, @Nullable Integer buttonColor, float radius, float spam, boolean useExternalIcon, @Nullable Bitmap flashOn, @Nullable Bitmap flashOff) {
        // Fewer than two margin values leave the flash button and its icons unchanged.
        if (margins == null || margins.length < 2) return;

        final float density = getContext().getResources().getDisplayMetrics().density;
        final int offsetX = (int) margins[0];
        final int offsetY = (int) margins[1];
        final int padding = (int) (spam * density);
        // This uses the same sizing as the close button. For example, sizeDp 24, spam 8 and
        // density 2 give 80 px.
        final int totalSize = (int) (sizeDp * 1.02 * density) + padding * 2;
        final int marginX = Math.max(0, (int) (offsetX * density));
        final int marginY = Math.max(0, (int) (offsetY * density));
        final int corner = (int) (radius * density);

        // The latest tint is stored for later icon updates. The click listener below keeps the
        // tint from the call that created the button.
        flashButtonTint = overrideTint;
        flashAutoRestore = autoRestore;

        // The button is created once. Later calls only restyle it and do not replace the toggle
        // listener.
        if (flashButton == null) {
            flashButton = new ImageButton(getContext());
            flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            flashButton.setAdjustViewBounds(true);
            // The state is flipped before both the icon and the camera are updated, so they always
            // get the same new value.
            flashButton.setOnClickListener(view -> {
                // Toggle the flash state
                flashEnabled = !flashEnabled;
                updateFlashIcon(flashEnabled, overrideTint);
                setFlashEnabled(flashEnabled);
            });
            addView(flashButton);
        }

        Drawable onDrawable = null;
        Drawable offDrawable = null;

// Check if the user passed a Bitmap for onDrawable (for flashOn)
        if (useExternalIcon) {
            if (flashOn != null) {
                onDrawable = new BitmapDrawable(getContext().getResources(), flashOn);
                if (overrideTint != null) {
                    // mutate() keeps the tint on this drawable only, not on the shared bitmap or
                    // resource state.
                    onDrawable = onDrawable.mutate();
                    onDrawable.setTint(overrideTint);
                } else {
                    onDrawable.clearColorFilter();
                }
            } else {
                // Use default drawable for onDrawable
                onDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_on_24);
                int tint = (overrideTint != null) ? overrideTint : Color.WHITE;
                if (onDrawable != null) {
                    onDrawable = onDrawable.mutate();
                    onDrawable.setTint(tint);
                }
            }

            // Handle flashOff
            if (flashOff != null) {
                offDrawable = new BitmapDrawable(getContext().getResources(), flashOff);
                if (overrideTint != null) {
                    offDrawable = offDrawable.mutate();
                    offDrawable.setTint(overrideTint);
                } else {
                    offDrawable.clearColorFilter();
                }
            } else {
                // Use default drawable for offDrawable
                offDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_off_24);
                int tint = (overrideTint != null) ? overrideTint : Color.WHITE;
                if (offDrawable != null) {
                    offDrawable = offDrawable.mutate();
                    offDrawable.setTint(tint);
                }
            }
        } else {
            // If not using external icons, use default drawable for both
            onDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_on_24);
            offDrawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_flash_off_24);
            int tint = (overrideTint != null) ? overrideTint : Color.WHITE;
            if (onDrawable != null) {
                onDrawable = onDrawable.mutate();
                onDrawable.setTint(tint);
            }
            if (offDrawable != null) {
                offDrawable = offDrawable.mutate();
                offDrawable.setTint(tint);
            }
        }

        // The icons are stored before updateFlashIcon runs, so the refresh below shows the icons
        // from this call.
        flashOnIcon = onDrawable;
        flashOffIcon = offDrawable;


        // The current torch state is kept across reconfiguration. Only its icon is refreshed.
        updateFlashIcon(flashEnabled, flashButtonTint); // Show the icon for the current flash state

        //===== Create rounded rectangle background =====//
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.RECTANGLE);
        int color = (buttonColor != null) ? buttonColor : Color.TRANSPARENT;
        backgroundShape.setColor(color);
        backgroundShape.setCornerRadius(corner);
        flashButton.setBackground(backgroundShape);
        flashButton.setPadding(padding, padding, padding, padding);



        // The position is clamped to the laid-out view size, as for the close button, once layout
        // has run.
        post(() -> {
            int containerWidth = getWidth();
            int containerHeight = getHeight();

            int maxX = Math.max(0, containerWidth - totalSize);
            int maxY = Math.max(0, containerHeight - totalSize);

            int safeX = Math.min(marginX, maxX);
            int safeY = Math.min(marginY, maxY);

            // Configure logic position
            LayoutParams params;
            if (flashButton.getLayoutParams() instanceof LayoutParams) {
                params = (LayoutParams) flashButton.getLayoutParams();
            } else {
                params = new LayoutParams(totalSize, totalSize);
            }
            params.width = totalSize;
            params.height = totalSize;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(safeX, safeY, 0, 0);
            flashButton.setLayoutParams(params);
        });

        // Each call leaves the flash button invisible regardless of its previous visibility.
        flashButton.setVisibility(View.INVISIBLE);
    }


}
