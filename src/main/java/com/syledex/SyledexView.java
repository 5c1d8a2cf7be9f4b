package com.syledex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.cameramanager.BKDCameraUtils;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexCameraPosition;
import com.syledex.enums.SyledexState;
import com.syledex.feedback.AnimationAdapter;
import com.syledex.interfaces.CameraCallback;
import com.syledex.interfaces.FlashAvailableCallback;
import com.syledex.interfaces.MaxZoomAvailableCallback;
import com.syledex.interfaces.SyledexPerformanceCallback;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.overlaymanager.SyledexAROverlayRefresh;
import com.syledex.utils.BKDToneGenerator;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * The {@code SyledexView} class is the primary class which provides the API for camera operations, camera preview and barcode scanning.
 * Receives preview frames and camera events itself and rebuilds its surface, camera orientation
 * and ROI overlay when its size changes.
 * RelativeLayout that hosts the camera preview and delivers decoder results, with optional overlay
 * and thumbnail images, to a listener held by a soft reference.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    /**
     * Timestamp and duration of a single decode.
     */
    public static class DecodeEntry {
        /**
         * Wall-clock time in milliseconds at which the decode was recorded. The power-saving gate
         * in previewFrameReceived removes entries whose timestamp is older than now minus 1000 ms,
         * so this value decides when the entry leaves the one-second window.
         */
        public final long timestampMs;
        /**
         * Time the decode took, in milliseconds. When the entry ages out of the window this amount
         * is subtracted from spentMsInLastSecond, so it must equal what was added to that counter
         * when the entry was queued.
         */
        public final long decodeTimeMs;

        public DecodeEntry(long timestampMs, long decodeTimeMs) {
            this.timestampMs = timestampMs;
            this.decodeTimeMs = decodeTimeMs;
        }
    }

    private static final String LOG_TAG = "SyledexView";

    /**
     * The frozen-frame view this SyledexView shows over its preview; each instance has its own.
     */
    ImageView frozenFrameView;
    /**
     * Most recent frame kept for freezing and capture. previewFrameReceived rebuilds it from
     * frameBytes only while double-tap freeze is on in an AR mode, and showFrozenFrame and the AR
     * image-result path copy it into currentImage3 when they take a snapshot.
     */
    Syledex.BKImage currentImage2;
    /**
     * Snapshot of currentImage2 taken when a frozen frame or an AR image result is built. Tap
     * hit-testing on the frozen frame (toggleLocationSelection and notifyLocationTapped) reads its
     * width and height, so a snapshot must exist before those methods run.
     */
    Syledex.BKImage currentImage3;
    /**
     * View size saved with the frozen-frame snapshot. The frozen ImageView is laid out at this
     * size and re-renders of the saved snapshot use it, so a later layout change does not shift
     * the frozen drawing.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Result image delivered with AR results. It is written only by tasks on callbackExecutor, and
     * the notify tasks on the same executor read it, so the render queued just before a notify is
     * the image that notify delivers.
     */
    Bitmap bitmap = null;
    /**
     * Image produced by captureImage from the last kept frame and passed straight to the result
     * callback.
     */
    Bitmap overlayBitmap = null;
    /**
     * Holds the current power-saving level; setPowerSavingLevel sets and resets it and forwards
     * its camera frame rate to the camera manager.
     */
    private final PowerSaver powerSaver = new PowerSaver();
    /** The global decoder thread limit that a power-saving level replaced with one, or -1. */
    private static int threadsLimitBeforePowerSaving = -1;
    /**
     * Zoom factor above which the zoom button counts as zoomed in. configureZoomButton sets it
     * from zoomStartValue, and setZoomFactor and the pinch handler compare against it to pick the
     * button state.
     */
    private float zoomThreshold = 0.0F;

    /**
     * One entry per finished decode within the sliding one-second window, oldest at the head. It
     * is always accessed while holding its own monitor, and pruning polls only from the head, so
     * entries must be added in time order for the window to stay correct.
     */
    public final Deque<DecodeEntry> decodeHistory = new LinkedList<>();

    /**
     * Total time spent decoding within the last second.
     */
    public long spentMsInLastSecond = 0L;
    /**
     * Set when the surface reports a size in surfaceChanged or when a camera position is chosen.
     * onCameraReady requires it before it restarts a scan that was requested earlier.
     */
    private boolean isCameraActive = false;

    /**
     * Compared with totalBarcodeTime when only one decoder thread is allowed: while OCR has used
     * more cumulative time, each frame is decoded with a clone of the config that has OCR switched
     * off.
     */
    public long totalOCRTime = 0;// Countable in ms + ms + ms...

    /**
     * Cumulative barcode processing time.
     */
    public long totalBarcodeTime = 0L;
    public long pendingOCRTime = 0L;
    public long pendingBarcodeTime = 0L;
    private int decodeCounter = 0;
    /**
     * True while the front camera is selected; startScanning keeps the flash button hidden in that
     * case even when flashAutoRestore is set.
     */
    private boolean frontCameraActive = false;
    boolean previewStarted = false;
    private boolean resultsHandled = false;

    /**
     * One worker thread, so result-image renders and callback notifications run strictly in
     * submission order. emitResults depends on this to have bitmap written by an earlier task
     * before the notify task that reads it.
     */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Flag indicating whether barcode results should be accepted.
     */
    private boolean acceptingResults = true;
    /**
     * Not read or written anywhere in the shown code.
     */
    private long lastDecodeTimestamp = 0L;
    /**
     * Texts the user toggled in InteractiveEnabled mode. updateLimitedResults keeps an entry with
     * such a text drawn while it is visible but never marks it selected. The set is cleared when
     * the limit is reached and when results go out at session end or scanning stops.
     */
    private final Set<String> cachedBarcodeKeys = new HashSet<>();
    /**
     * While true, a double tap in AR mode is consumed without freezing the frame.
     */
    boolean resultsUpdated = false;
    /**
     * Cropped barcode thumbnails keyed by textual data, built only when
     * emitResultsAtSessionEndOnly is on; insertion order is kept. The same bitmaps are also held
     * in bitmapCache, which is the list actually delivered at session end, so the two must be
     * updated together.
     */
    private final Map<String, Bitmap> thumbnailCache = new LinkedHashMap<>();
    /**
     * Thumbnails in the order they were built. At session end the whole list is passed to the
     * callback as its image array, so a deselected code's thumbnail has to be removed from here as
     * well as from thumbnailCache.
     */
    private final List<Bitmap> bitmapCache = new ArrayList<>();
    /**
     * Guards the session-end emit in stopScanning with compareAndSet, so that emit happens at most
     * once; only startScanning sets it back to false.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Results of the previous batch whose text and type are among those kept under the AR limit.
     * emitResults builds end-only thumbnails from these in AR modes other than
     * InteractiveDisabled. Declared volatile so a write is seen by any thread that reads it.
     */
    private volatile Syledex.Result[] lastResults = new Syledex.Result[0];
    /**
     * Texts that already have a thumbnail. emitResults skips them on its per-result thumbnail
     * path, and deselecting a code removes its text so a later selection can build the thumbnail
     * again.
     */
    private final Set<String> recentBarcodeValues = new HashSet<>();

    /**
     * Provides posting of UI tasks back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The manager which handles everything related to camera operations.
     */
    BKDCameraManager cameraManager;
    /**
     * Set back to true 150 ms after the camera reports it opened, and set to false by
     * unfreezeScanning.
     */
    boolean cameraOpenedFlag = true;
    /**
     * Zoom applied to the running preview. surfaceChanged and unfreezeScanning reapply it as the
     * initial zoom before reopening the camera, and getCurrentZoomFactor returns it.
     */
    float currentZoom = 1.0F;
    /**
     * True from a successful startCamera until the preview is torn down. setCamera reopens the
     * camera only while it is set, and freeze, double tap and stop use it to decide whether to
     * close the camera.
     */
    private boolean cameraSessionActive = false;
    /**
     * Set by startScanning even when the camera is not ready yet; onCameraReady checks it to
     * restart scanning once the camera becomes available.
     */
    private boolean scanRequested = false;
    private boolean arSessionActive = false;
    private final Map<String, Syledex.BKLocation> locationsByText = new HashMap<>();
    /**
     * Texts currently selected in AR modes. It drives isSelected on cache entries, its size is
     * compared with resultLimit, and filterNewResults adds to it for every new result it passes.
     */
    private final Set<String> selectedTexts = new HashSet<>();
    /**
     * Width of the latest decoded image, used by tap hit-testing to map image points onto the
     * view; set to zero when a batch arrives with no image.
     */
    private int imageWidth = 0;
    private SyledexARMode arMode = null;
    /**
     * Replaced by each handleDecodeResults call and cleared to null when the decoded image is
     * null.
     */
    private Syledex.BKImage currentImage;// <-- The image loaded from the camera.
    /**
     * Height counterpart of imageWidth, set and cleared together with it.
     */
    private int imageHeight = 0;
    /**
     * Holds the surface view's measured width, refreshed on every handleDecodeResults call. It is
     * passed as the display width to hit-testing and to overlay drawing.
     */
    int offsetX = 0;
    /**
     * Holds the surface view's measured height, refreshed together with offsetX and used as the
     * display height.
     */
    int offsetY = 0;
    boolean mirrorBitmap = false;
    private List<Syledex.Result> confirmedResults = new ArrayList<>();
    private List<Syledex.Result> pendingResults2 = new ArrayList<>();
    private List<Syledex.Result> lastBatch = new ArrayList<>();
    private List<Syledex.Result> previousBatch = new ArrayList<>();
    /**
     * Image of the latest batch handled while decoding was active. Thumbnails for taps and
     * selections are cropped from it, so they show that frame rather than the frame on screen when
     * the tap happens.
     */
    private Syledex.BKImage lastResultImage;
    /**
     * One entry per barcode text seen during the session, holding its last location, detection
     * time and visibility and selection flags. The overlay updates and processDetectedResults
     * maintain it and session teardown clears it; lookups by textualData are linear.
     */
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    /**
     * Deep copies of cacheEntries taken when a frame is frozen, restricted to entries seen within
     * resultDisappearanceDelayMs. Taps on the frozen frame toggle these copies, not the live
     * cacheEntries.
     */
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
    /**
     * Scratch list that emitResults clears and refills with copied entries each time it prepares
     * an AR image result.
     */
    private List<BarcodeCacheEntry> renderCache = new ArrayList<>();
    private List<BarcodeCacheEntry> recentEntries = new ArrayList<>();
    /**
     * Results selected by the user in AR modes, in selection order. In InteractiveDisabled mode
     * the whole list is dispatched after every change, and stopScanning emits it when results go
     * out at session end.
     */
    private List<Syledex.Result> arResults = new ArrayList<>();
    List<Syledex.BKLocation> overlayLocations = new ArrayList<>();
    /**
     * Latest non-empty batch received while decoding was active; tap handlers search it to find
     * the result behind a tapped entry, and emitResults matches cache entries against it.
     */
    private Syledex.Result[] detectedResults = new Syledex.Result[0];
    /**
     * Set when startScanning actually enters DECODING_ACTIVE and cleared by freeze, double tap and
     * stop; onCameraReady needs it true to restart scanning.
     */
    private boolean isResultPending = false;
    /**
     * The activity's content view when the context is an Activity, otherwise null. openCamera
     * registers the layout listener on it and surfaceDestroyed removes it.
     */
    private ViewGroup container;
    /**
     * Wraps the camera surface view. It starts invisible, is made visible from
     * previewFrameReceived once frames arrive while previewing, and is hidden again by openCamera
     * and stopPreview.
     */
    private SyledexCameraContainer previewContainer;
    /**
     * Set when the surface is destroyed so that the next surfaceChanged reopens the camera,
     * provided cameraStartPending is also set; surfaceChanged clears it after reopening.
     */
    private boolean restartCameraOnSurface = false;
    /**
     * Set when a camera start has been requested. surfaceChanged reopens the camera only when this
     * and restartCameraOnSurface are both true, and every teardown path clears it.
     */
    private boolean cameraStartPending = false;

    /**
     * The manager which handles everything related to overlays.
     */
    private BKDOverlayManager overlayManager;

    /**
     * Current decoder state.
     */
    private SyledexState state;
    /**
     * Set by pauseScanning while the camera is not ready or still opening. The next startScanning
     * then leaves state at PREVIEW_ACTIVE instead of starting decoding and clears it, and
     * onCameraReady does not restart scanning while it is set.
     */
    private boolean cameraStarted = false;
    /**
     * Set after each batch in handleDecodeResults and by pauseScanning, cleared on start, freeze
     * and stop. In the shown code it only gates the first restart check in onCameraReady;
     * previewFrameReceived does not consult it.
     */
    private boolean decodingPaused = false;
    /**
     * Marks that startCamera was deferred; resumeOperations calls startCamera again when the
     * camera is ready and then clears it in every case.
     */
    private boolean permissionRequested;
    /**
     * Marks that startScanning was deferred; resumeOperations replays startScanning in preference
     * to startCamera when both flags are set.
     */
    private boolean decodeAwaitingCamera;
    /**
     * Created in surfaceCreated and released in surfaceDestroyed; playSuccessBeep calls it without
     * a null check, so a beep needs a surface to have been created first.
     */
    private BKDToneGenerator toneGenerator;
    private Vibrator vibrator;
    /**
     * Batches of results in first-seen order, with each text stored once. recordResults updates
     * the location of known texts in place and appends a batch of new ones, and every AR overlay
     * render receives this list.
     */
    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();
    private ArrayList<Syledex.Result[]> pendingHistory = new ArrayList<>();
    /**
     * Must be set before startScanning and before most other calls, including the first touch on
     * the preview; many methods dereference it without a null check.
     */
    public SyledexConfig config;
    /**
     * Read only when initView creates the camera manager, so changing it afterwards does not
     * affect the manager already built.
     */
    private boolean forceLegacyCamera;
    private long lastFrameTime = 0L;
    private int errorCount = 0;
    private int frameCounter = 0;
    private ImageButton flashButton;
    private ImageButton zoomButton;
    /**
     * Zoom button state. A click flips it, and setZoomFactor and the pinch handler recompute it
     * from zoomThreshold.
     */
    private boolean zoomedIn = false;
    /**
     * Zoom value last chosen through the button or setZoomFactor. stopScanning resets it to 1, and
     * startScanning reapplies it when the zoom button is shown.
     */
    private float zoomFactor = 1.0F;
    /**
     * Icons built by configureZoomButton; updateZoomIcon uses these when set and falls back to
     * built-in resources otherwise.
     */
    private Drawable zoomInIcon = null;
    private Drawable zoomOutIcon = null;
    /**
     * Requested torch state. The flash button toggles it, startScanning reapplies it when
     * flashAutoRestore is set, and stop and session end reset it to false.
     */
    private boolean flashEnabled = false;
    /**
     * Drawables chosen by configureFlashButton. updateFlashIcon shows them as stored and tints
     * only built-in resources it loads itself.
     */
    private Drawable flashOnIcon = null;
    private Drawable flashOffIcon = null;
    private final int flashOnIconRes = R.drawable.outline_flash_on_24;
    private final int flashOffIconRes = R.drawable.outline_flash_off_24;
    /**
     * Receiver of scan results, held by a SoftReference, so get() can return null once the
     * callback has been collected; callers must keep their own strong reference. startScanning
     * sets it, and deferred restarts replay with its current value.
     */
    SoftReference<SyledexResultCallback> resultCallbackRef;
    /**
     * Each optional callback is held by a SoftReference and looked up with get() at the moment it
     * is used, so a collected callback is simply skipped.
     */
    private SoftReference<SyledexPreviewFramesCallback> previewFramesCallbackRef;
    private SoftReference<SyledexPerformanceCallback> performanceCallbackRef;
    private SoftReference<CameraCallback> cameraCallbackRef;
    private SoftReference<FlashAvailableCallback> flashAvailableCallbackRef;
    /**
     * Set only when getMaxZoomFactor has to ask for the camera permission; it is answered once a
     * camera event or a granted permission arrives, and the posted answer task sets it back to
     * null.
     */
    private SoftReference<MaxZoomAvailableCallback> maxZoomCallbackRef;
    /**
     * Built by startArMode. Touches on the preview reach it only in InteractiveDisabled or
     * InteractiveEnabled mode while decoding is active.
     */
    private GestureDetector gestureDetector;
    /**
     * Receives every touch on the preview and implements pinch-to-zoom.
     */
    private ScaleGestureDetector scaleDetector;
    private Bitmap scratchBitmap1 = null;
    private Bitmap scratchBitmap2 = null;
    private Bitmap scratchBitmap3 = null;
    private Bitmap scratchBitmap4 = null;

    /**
     * Single decode slot used in power-saving mode: a frame claims it with compareAndSet and
     * frames that find it taken are dropped. This class releases it on the paths where no decode
     * is started or the decode call returns -1, and on start, pause and stop.
     */
    public final AtomicBoolean isDecoding = new AtomicBoolean(false);
    List<Syledex.Result> selectedResults = new ArrayList<>();
    private Handler uiHandler;// <-- Main thread handler

    /**
     * Tint passed to updateZoomIcon whenever the zoom state changes through setZoomFactor, pinch
     * or teardown.
     */
    @Nullable
    private Integer activeTint = null;

    /**
     * Current tint applied to the flash button icon.
     */
    @Nullable
    private Integer flashButtonTint = null;
    private BKImageDecodeListener imageDecodeListener;
    /**
     * Decode listener for frames that arrive as an Image when a result image or thumbnail is
     * wanted. Its pause and resume calls bracket every camera close and reopen.
     */
    ImageDecodeListener arDecodeCallback;
    /**
     * Decode listener for frames that arrive as an Image when no result image or thumbnail is
     * needed.
     */
    private BKDResultListener resultListener;
    /**
     * Passed to BarcodeRenderer.filterRepeatedResults with every batch that is about to be
     * emitted. Pause, freeze, stop and session end replace it with a new empty list.
     */
    private ArrayList<Pair<Date, String>> decodeLog;
    /**
     * Created by startScanning only when a performance callback has been set; invalidateStats
     * stops its timers and drops it.
     */
    private BarcodeScannerStats scannerStats;
    /**
     * Boxed flag: pauseScanning sets it to true and a successful decode start sets it to false.
     * updateRoiOverlay unboxes it directly, so it must never hold null.
     */
    private Boolean pendingFlag = Boolean.FALSE;
    /**
     * Latest decoded batch. Each overlay loop tick redraws from it, so the loop keeps showing the
     * same batch until a new one replaces it or the loop stops.
     */
    private Syledex.Result[] previousResults = null;
    private Syledex.BKImage previousImage = null;
    /**
     * Runs the idle timer that stops the overlay loop 500 ms after the last batch.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRunnable;
    private boolean isOverlayLoopRunning = false;
    private final Handler overlayLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting runnable of the overlay loop, kept so stopOverlayLoop can remove its pending
     * post.
     */
    private Runnable overlayLoopTask;
    /**
     * Bytes of the latest frame, kept only while double-tap freeze is on in an AR mode.
     * captureImage and the frozen frame are built from them; byte frames are kept by reference,
     * not copied.
     */
    private byte[] frameBytes;
    /**
     * Surface view size saved with the frozen snapshot; re-renders of the frozen frame use these
     * instead of the current measurements.
     */
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    /**
     * Frame height saved with the frozen snapshot, used when the snapshot is rendered again.
     */
    private int frozenFrameHeight;
    private int frameRotation;
    private ImageButton closeButton;
    private long lastEventTimeMs = 0L;
    private long lastUpdateTimeMs = 0L;
    /**
     * When true, startScanning shows the close button and showFrozenFrame keeps it above the
     * frozen image.
     */
    private boolean closeAutoHide = false;
    /**
     * When true, startScanning reapplies flashEnabled and shows the flash button for the back
     * camera, and showFrozenFrame keeps it above the frozen image.
     */
    private boolean flashAutoRestore = false;
    private boolean buttonsShown = false;
    /**
     * Counts every frame received; only incremented.
     */
    private int frameCount;
    /**
     * First occurrence of each text decoded while active, in order. InteractiveDisabled tap
     * handling on a frozen frame rebuilds arResults from it.
     */
    private final List<Syledex.Result> trackedBatch = new ArrayList<>();
    /**
     * Texts already added to trackedBatch. It is never cleared in this class, so each text enters
     * trackedBatch once for the life of the view.
     */
    private final Set<String> decodedTexts = new HashSet<>();
    private int previewWidth;
    private int previewHeight;
    private int previewOffsetX;
    private int previewOffsetY;
    private int previewRotation;
    /**
     * Render of a newly taken frozen snapshot. showFrozenFrame displays a frame only when this is
     * non-null, also when it redraws from a saved snapshot.
     */
    Bitmap debugBitmap;
    /**
     * Render of the saved frozen snapshot, rebuilt when scanning is frozen and when a tap toggles
     * a selection on the frozen frame.
     */
    Bitmap arBitmap;

    /**
     * Registered on the activity content view by openCamera. The first layout, with an old size of
     * zero, is ignored; any later change in width or height re-lays out the surface, updates the
     * camera orientation and reapplies the ROI with the config applied.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Rect oldRect = new Rect(oldLeft, oldTop, oldRight, oldBottom);
            Rect newRect = new Rect(left, top, right, bottom);

            // An old rectangle of zero size means this is the first layout pass, so there is no
            // earlier size to compare with.
            if (cameraManager != null && oldRect.width() > 0 && oldRect.height() > 0) {
                boolean sizeChanged =
                        oldRect.height() != newRect.height() || oldRect.width() != newRect.width();

                if (sizeChanged) {
                    previewContainer.getSurfaceView().requestLayout();
                    cameraManager.updateCameraOrientation();
                    updateRoiOverlay(true);

                    SyledexLog.i(LOG_TAG, "Orientation is changed");
                }
            }
        }
    };

    Syledex.BKImage lastImage;
    /**
     * True after freezeScanning. showFrozenFrame then renders the saved snapshot instead of taking
     * a new one, and freezeScanning returns early until unfreezeScanning clears it.
     */
    boolean scanningFrozen = false;

    /**
     * Main-thread handler on which the overlay loop posts itself.
     */
    private final Handler uiHandler2 = new Handler(Looper.getMainLooper());
    /**
     * Set once dispatchLimitedResults has emitted a full set under the limit; handleNewResults
     * stops dispatching while it is set, and stop and session end clear it.
     */
    private boolean limitReached = false;
    /**
     * Frame width saved with the frozen snapshot, used when the snapshot is rendered again.
     */
    private int frozenFrameWidth;
    private boolean customIconsEnabled = false;
    private List<Syledex.Result> pendingResults = new ArrayList<>();
    /**
     * When true, startScanning shows the zoom button and applies the stored zoom, and
     * showFrozenFrame keeps the button above the frozen image.
     */
    private boolean showZoomButton = false;
    /**
     * Set only when isFlashAvailable has to ask for the camera permission; notifyFlashAvailable
     * answers it later and sets it back to null.
     */
    private SoftReference<FlashAvailableCallback> flashCallbackRef;
    private Runnable loopRunnable;
    Syledex.BKImage capturedImage;
    boolean firstFrame = false;
    /**
     * Running frame index used to interleave OCR when more than one decoder thread is allowed.
     */
    private final AtomicInteger frameCounter2 = new AtomicInteger(0);
    /**
     * Decode listener for frames that arrive as raw byte arrays.
     */
    private BKImageDecodeListener decodeCallback;
    /**
     * Image that belongs to previousResults; the overlay loop draws and dispatches with it.
     */
    private Syledex.BKImage lastLocationImage = null;
    /**
     * Width of the last frame kept for freezing, paired with frameHeight and frameBytes.
     */
    private int frameWidth;

    private int frameHeight;
    private int frozenImageRotation;
    /**
     * True while a frozen frame is on screen; emitResults then builds its image from
     * visibleEntries instead of cacheEntries.
     */
    boolean frozenFrameShown = false;
    private final AtomicBoolean frameInFlight = new AtomicBoolean(false);
    private final Set<String> reportedTexts = new HashSet<>();
    private boolean scanningStarted = false;
    private boolean pendingRestart = false;
    private int decodeAttemptCount = 0;
    private int frozenRotation;
    private final AtomicBoolean frameInProgress = new AtomicBoolean(false);
    boolean isReady = true;
    private boolean resultProcessing = false;
    private Boolean restartPending = Boolean.FALSE;
    Syledex.BKImage frozenImage;
    Syledex.BKImage resultImage;

    /**
     * Select all BarcodeCacheEntry items that are currently marked visible
     * and dispatch their corresponding results via dispatchResults.
     */
    public void selectVisibleBarcodes() {
        // Indexes the latest detected batch by text; if two results share a text, the later one
        // replaces the earlier in the map.
        Map<String, Syledex.Result> resultsMap = new HashMap<>();

        for (Syledex.Result result : detectedResults) {
            resultsMap.put(result.textualData, result);
        }

        // Results are dispatched at the end only if this call selected at least one new entry.
        boolean anySelected = false;

        // Walks cacheEntries in insertion order, so when the limit is reached the earliest-seen
        // visible entries are the ones that got selected.
        for (BarcodeCacheEntry entry : cacheEntries) {
            // Once the selections reach resultLimit, no further entry is taken.
            if (!acceptingResults) break;
            if (!entry.isVisible) continue;

            String text = entry.textualData;
            // Texts already selected are skipped, so calling this repeatedly never adds a
            // duplicate to arResults.
            if (selectedTexts.contains(text)) continue;

            // An entry can outlive its result: cacheEntries keep texts from earlier frames while
            // detectedResults holds only the latest batch, so a visible entry may have nothing to
            // select.
            Syledex.Result res = resultsMap.get(text);
            if (res == null) {
                Log.w("Gesture", "No Syledex result found for cached entry: " + text);
                continue;
            }
            // Only InteractiveDisabled mode selects here; in the other modes the loop runs but
            // takes no action.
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

                // Thumbnails are built at selection time from the frame of the last batch, because
                // the session-end emit delivers only what bitmapCache holds.
                if (config.arConfig.emitResultsAtSessionEndOnly) {
                    if (!thumbnailCache.containsKey(text)) {
                        try {
                            Syledex.BKImage frame = lastResultImage;
                            // A pixels array longer than one element is the check used throughout
                            // this class for a frame that carries image data.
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

                                            if (cropped != null) {
                                                // adiciona ao cache
                                                thumbnailCache.put(text, cropped);
                                                bitmapCache.add(cropped);
                                                // Marks the text as thumbnailed so the per-result
                                                // path in emitResults does not build a second
                                                // thumbnail for it.
                                                recentBarcodeValues.add(text);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.e("Gesture", "Failed to build thumbnail for: " + text, ex);
                        }
                    }
                }
            }

        }

        // arResults holds every selection made so far, so each dispatch sends the whole
        // accumulated list, not just the entries added by this call.
        if (anySelected) {
            // dispara os resultados somente para os itens selecionados
            dispatchResults(arResults, lastResultImage);
        }
    }

    /**
     * Create (if necessary) and configure the close button that stops scanning.
     */
    public void configureCloseButton(boolean autoHide, float[] margins, float sizeDp, @Nullable Integer iconTint, @Nullable Integer backgroundColor, float radius, float paddingDp, boolean useExternalIcon, @Nullable Bitmap icon, @Nullable Runnable callback) {
        // Margins are x then y in dp. Fewer than two values returns before anything is changed,
        // including the auto-hide flag.
        if (margins == null || margins.length < 2) return;

        final float density = getContext().getResources().getDisplayMetrics().density;
        // Margins are truncated to whole dp before being scaled by density.
        final int offsetX = (int) margins[0];
        final int offsetY = (int) margins[1];
        // E.g. paddingDp 8 at density 2 gives a padding of 16 on every side.
        final int padding = (int) (paddingDp * density);
        // For example, with sizeDp 24, paddingDp 8 and density 2, padding is 16 and totalSize is
        // (int)48.96 + 32 = 80 px.
        final int totalSize = (int) (sizeDp * 1.02 * density) + padding * 2;
        // Negative margins are clamped to zero.
        final int marginX = Math.max(0, (int) (offsetX * density));
        final int marginY = Math.max(0, (int) (offsetY * density));
        final int corner = (int) (radius * density);

        closeAutoHide = autoHide;

        // The button is created and added once; later calls only restyle and reposition it. The
        // click listener is attached only here, with the callback passed to this first call.
        if (closeButton == null) {
            closeButton = new ImageButton(getContext());
            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeButton.setAdjustViewBounds(true);
            closeButton.setOnClickListener(v -> {
                // Scanning is stopped before the caller's callback runs, so the callback sees a
                // view that has already been torn down.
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
            // A supplied bitmap is tinted only when a tint is given; otherwise any color filter is
            // cleared so it keeps its own colors.
            if (icon != null) {
                drawable = new BitmapDrawable(getContext().getResources(), icon);
                if (iconTint != null) {
                    drawable = drawable.mutate();
                    drawable.setTint(iconTint);
                } else {
                    // No tint set, clear any color filter
                    drawable.clearColorFilter();
                }
            } else {
                // External icon requested but none supplied: the built-in close icon is used,
                // tinted white unless a tint is given.
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.outline_close_24);
                int tint = (iconTint != null) ? iconTint : Color.WHITE;
                if (drawable != null) {
                    // mutate gives this drawable its own state, so setting the tint does not
                    // change other drawables loaded from the same resource.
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
        int color = (backgroundColor != null) ? backgroundColor : Color.TRANSPARENT;
        backgroundShape.setColor(color);
        backgroundShape.setCornerRadius(corner);
        closeButton.setBackground(backgroundShape);
        // The padding set here is the space that totalSize counts twice around the icon.
        closeButton.setPadding(padding, padding, padding, padding);


        // Positioning is posted so it runs after layout, when getWidth and getHeight hold real
        // values.
        post(() -> {
            int containerWidth = getWidth();
            int containerHeight = getHeight();

            // The margin is clamped so the button stays inside this view. E.g. view width 1080,
            // totalSize 80 and marginX 1100 give maxX 1000 and safeX 1000.
            int maxX = Math.max(0, containerWidth - totalSize);
            int maxY = Math.max(0, containerHeight - totalSize);

            int safeX = Math.min(marginX, maxX);
            int safeY = Math.min(marginY, maxY);

            // Configure logic position
            LayoutParams params;
            // Existing RelativeLayout params are reused, and adding the same rule again replaces
            // its value, so repeated calls do not pile up rules.
            if (closeButton.getLayoutParams() instanceof LayoutParams) {
                params = (LayoutParams) closeButton.getLayoutParams();
            } else {
                params = new LayoutParams(totalSize, totalSize);
            }
            params.width = totalSize;
            params.height = totalSize;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(safeX, safeY, 0, 0);
            closeButton.setLayoutParams(params);
        });

        // Starts hidden; startScanning shows it when autoHide is set, and stop and session end
        // hide it again.
        closeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Create (if necessary) and configure the flash button that sets the camera torch.
     */
    public void configureFlashButton(boolean autoRestore, float[] margins, float sizeDp, @Nullable Integer overrideTint, @Nullable Integer buttonColor, float radius, float paddingDp, boolean useExternalIcon, @Nullable Bitmap flashOn, @Nullable Bitmap flashOff) {
        // Same guard as the close button: fewer than two margin values returns before any state is
        // changed.
        if (margins == null || margins.length < 2) return;

        final float density = getContext().getResources().getDisplayMetrics().density;
        final int offsetX = (int) margins[0];
        final int offsetY = (int) margins[1];
        final int padding = (int) (paddingDp * density);
        // This uses the same sizing as the close button. For example, sizeDp 24, paddingDp 8 and
        // density 2 give 80 px.
        final int totalSize = (int) (sizeDp * 1.02 * density) + padding * 2;
        final int marginX = Math.max(0, (int) (offsetX * density));
        final int marginY = Math.max(0, (int) (offsetY * density));
        final int corner = (int) (radius * density);

        // Stored so that updateFlashIcon calls made from setFlashEnabled, startScanning and
        // teardown use the same tint.
        flashButtonTint = overrideTint;
        flashAutoRestore = autoRestore;

        if (flashButton == null) {
            flashButton = new ImageButton(getContext());
            flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            flashButton.setAdjustViewBounds(true);
            // A click flips the stored state, updates the icon, and then setFlashEnabled applies
            // the torch to a running preview or stores it for the next camera open. The tint used
            // here is the one passed when the button was created.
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
            // For each state a supplied bitmap is used, tinted only when a tint is given; a
            // missing bitmap falls back to the built-in icon, tinted white by default.
            if (flashOn != null) {
                onDrawable = new BitmapDrawable(getContext().getResources(), flashOn);
                if (overrideTint != null) {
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

        // Built-in fallbacks, already tinted above, are stored here too. updateFlashIcon shows
        // whatever is stored without tinting it again.
        flashOnIcon = onDrawable;
        flashOffIcon = offDrawable;


        updateFlashIcon(flashEnabled, flashButtonTint); // Show the icon for the current flash state

        //===== Create rounded rectangle background =====//
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.RECTANGLE);
        int color = (buttonColor != null) ? buttonColor : Color.TRANSPARENT;
        backgroundShape.setColor(color);
        backgroundShape.setCornerRadius(corner);
        flashButton.setBackground(backgroundShape);
        flashButton.setPadding(padding, padding, padding, padding);



        // Placement mirrors the close button: aligned to the top-left with clamped margins, so
        // each button needs its own margins to avoid overlapping.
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

        // Hidden until startScanning shows it, which happens only with autoRestore set and the
        // back camera selected.
        flashButton.setVisibility(View.INVISIBLE);
    }

    public boolean isForceLegacyCameraEnabled() {
        return forceLegacyCamera;
    }

    /**
     * Creates once and then restyles the zoom button. A click toggles between zoomStartValue and
     * zoomFactorValue; the values and tint used by clicks are those of the call that created the
     * button.
     */
    public void configureZoomButton(boolean show,
                                                                    float[] margins,
                                                                    float buttonSizeDp,
                                                                    @Nullable Integer buttonIconTint,
                                                                    @Nullable Integer buttonBackgroundColor,
                                                                    float buttonCornerRadius,
                                                                    float buttonPadding,
                                                                    boolean customZoomIconsEnabled,
                                                                    @Nullable Bitmap zoomOutIconBitmap,
                                                                    @Nullable Bitmap zoomInIconBitmap,
                                                                    float zoomFactorValue,
                                                                    float zoomStartValue) {
        // Fewer than two margin values returns before any field is changed.
        if (margins == null || margins.length < 2) return;

        // capture tint for icon-state updates
        this.activeTint = buttonIconTint;
        this.showZoomButton = show;
        this.customIconsEnabled = customZoomIconsEnabled;
        // zoomStartValue also becomes the threshold setZoomFactor uses for the button state: any
        // factor above it counts as zoomed in.
        this.zoomThreshold = zoomStartValue;
        final float density = getContext().getResources().getDisplayMetrics().density;
        // Here margins are scaled by density before truncation, while the other two buttons
        // truncate to whole dp first. E.g. margin 10.6 at density 2 gives 21 px here and 20 px
        // there.
        final int offsetX = Math.max(0, (int) (margins[0] * density));
        final int offsetY = Math.max(0, (int) (margins[1] * density));
        final int pad = (int) (buttonPadding * density);                        // inner padding (images)
        // E.g. size 24 dp at density 2 gives (int)48.96 = 48, and with 8 dp padding (16 px) the
        // full size is 48 + 32 = 80 px.
        final int innerSize = (int) (buttonSizeDp * 1.02f * density);
        final int size = innerSize + pad * 2;
        final int corner = (int) (buttonCornerRadius * density);
        // zoomFactor starts at 1 and stop resets it to 1, so this replacement applies only after a
        // factor of 0 has been set.
        if (zoomFactor == 0) zoomFactor = zoomStartValue;
        if (zoomButton == null) {
            zoomButton = new ImageButton(getContext());
            zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            zoomButton.setAdjustViewBounds(true);

            // Flips zoomedIn, picks the matching value, and then setZoomFactor recomputes zoomedIn
            // from the threshold and applies the zoom or stores it as the initial zoom.
            zoomButton.setOnClickListener(v -> {
                zoomedIn = !zoomedIn;
                this.zoomFactor = zoomedIn ? zoomFactorValue : zoomStartValue;
                updateZoomIcon(zoomedIn, buttonIconTint);
                setZoomFactor(this.zoomFactor);
            });

            addView(zoomButton);
        }

        // ---- Background drawable ----
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        if (buttonBackgroundColor != null) {
            bg.setColor(buttonBackgroundColor);
        } else {
            bg.setColor(Color.TRANSPARENT);
        }
        bg.setCornerRadius(corner);
        zoomButton.setBackground(bg);

        zoomButton.setPadding(pad, pad, pad, pad);

        // ---- Choose icon sources (custom or internal) ----
        Drawable onIconDrawable, offIconDrawable;

        // Custom mode: a supplied bitmap is tinted only with an explicit tint, and a missing one
        // falls back to the built-in icon tinted white by default.
        if (customZoomIconsEnabled) {
            if (zoomInIconBitmap != null) {
                onIconDrawable = new BitmapDrawable(getContext().getResources(), zoomInIconBitmap);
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

        this.zoomInIcon = onIconDrawable;
        this.zoomOutIcon = offIconDrawable;
        // The icon for the current zoomedIn state is shown at once, before the button is placed.
        Drawable drawable = zoomedIn ? onIconDrawable : offIconDrawable;
        zoomButton.setImageDrawable(drawable);
        post(() -> {
            final int w = getWidth();
            final int h = getHeight();

            // Margins are clamped so the whole button stays inside this view, as for the other
            // buttons.
            int x = Math.min(offsetX, Math.max(0, w - size));
            int y = Math.min(offsetY, Math.max(0, h - size));

            LayoutParams lp;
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


        // Starts hidden; startScanning shows it when show is true.
        zoomButton.setVisibility(INVISIBLE);
    }

    /**
     * Sets preview frames callback.
     * This callback is used to iterate through all image frames using onPreviewFrame() method.
     *
     * @param previewFramesCallback the callbacks
     */
    public void setPreviewFramesCallback(SyledexPreviewFramesCallback previewFramesCallback) {
        // Each call replaces the previous reference. With no callback, or once it is collected,
        // dispatchPreviewFrame closes Image frames itself.
        this.previewFramesCallbackRef = new SoftReference<>(previewFramesCallback);
    }

    /**
     * Sets performance callback.
     * This callback is used to retrieve runtime performance metrics.
     *
     * @param performanceCallback the callback.
     */
    public void setPerformanceCallback(SyledexPerformanceCallback performanceCallback) {
        // startScanning creates the stats object only if this has been set before it runs.
        this.performanceCallbackRef = new SoftReference<>(performanceCallback);
    }

    /**
     * Sets camera callback.
     * This callback is called when {@code SyledexView} camera is ready or something went wrong while opening camera.
     *
     * @param cameraCallback the callback.
     */
    public void setCameraCallback(CameraCallback cameraCallback) {
        // Read on the main thread whenever a camera ready or failure event is forwarded.
        this.cameraCallbackRef = new SoftReference<>(cameraCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        SyledexLog.i(LOG_TAG, "surfaceCreated: " + holder);
        // A new tone generator is made for each surface; surfaceDestroyed releases it.
        toneGenerator = new BKDToneGenerator(getContext());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        SyledexLog.d(LOG_TAG, "surfaceChanged: " + holder + " " + width + " x " + height);
        // Any surface size report marks the camera as usable for the restart checks in
        // onCameraReady.
        isCameraActive = true; // Mark camera as active

        // Reopens only after a destroy set restartCameraOnSurface and a start had been requested;
        // the flag is then cleared so later size changes do not reopen the camera again.
        if (restartCameraOnSurface && cameraStartPending) {
            cameraManager.getCameraParams(); // Reload camera parameters
            // Set initial zoom before opening camera
            if (currentZoom != 1f) {
                // Zoom is set as the initial value before opening, so the reopened camera starts
                // at the zoom the preview last used.
                cameraManager.setInitialZoom(currentZoom);
            }
            cameraManager.openCamera(previewContainer.getSurfaceView());
            // AR decoding is resumed 200 ms after the open call, on the main thread.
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
        // The overlay loop and AR decoding stop before the camera is closed, and the camera is
        // marked for reopening on the next surfaceChanged.
        stopOverlayLoop();

        if (container != null) {
            // openCamera adds the listener back the next time it opens the camera.
            container.removeOnLayoutChangeListener(layoutChangeListener);
        }

        arDecodeCallback.pause();
        cameraManager.closeCamera();
        restartCameraOnSurface = true;
        toneGenerator.release();

    }

    @Override
    public void onCameraReady() {
        String logMessage = "Camera is ready";
        SyledexLog.i(LOG_TAG, logMessage);
        state = SyledexState.CAMERA_READY;

        // resumeOperations may itself call startScanning or startCamera for a request that was
        // made before the camera was ready.
        resumeOperations();

        // Two restart checks follow. The first needs decoding not paused; the second ignores pause
        // but needs close-on-result off. When both match, startScanning runs twice in a row.
        if (isCameraActive && scanRequested && isResultPending && !cameraStarted && !decodingPaused) {
            startScanning(resultCallbackRef.get());
        }
        if (isCameraActive && scanRequested && isResultPending && !cameraStarted) {
            if (!config.isCloseSessionOnResultEnabled()) {
                startScanning(resultCallbackRef.get());
            }
        }

        if (cameraCallbackRef != null) {
            // Forwarded on the main thread; the callback is looked up when the task runs, so a
            // collected callback is skipped.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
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

        // Pending requests are still processed, but with CAMERA_NOT_READY resumeOperations only
        // answers parked flash and zoom queries and clears the deferral flags.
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
        // 150 ms after the open, the frozen image is removed on the main thread so the live
        // preview shows again.
        Handler handler = new Handler(Looper.getMainLooper());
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
        // Without permission the callback is parked and answered after the permission flow; with
        // permission it is answered at once on the calling thread.
        if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            maxZoomCallbackRef = new SoftReference<>(maxZoomAvailableCallback);
            requestCameraPermissionQuiet();
        } else {
            cameraManager.getCameraParams();
            maxZoomAvailableCallback.onMaxZoomAvailable(cameraManager.getMaxCameraZoom());
        }
    }

    /**
     * Stores the factor, updates the button state from zoomThreshold, and applies the zoom to a
     * running preview or stores it as the zoom for the next camera open.
     */
    public void setZoomFactor(float factor) {
        zoomFactor = factor;
        if (zoomButton != null) {
            // E.g. with threshold 1.0, factor 2.0 counts as zoomed in and factor 1.0 does not.
            if (factor > zoomThreshold) {
                zoomedIn = true;
                updateZoomIcon(false, activeTint);
            } else {
                zoomedIn = false;
                updateZoomIcon(true, activeTint);
            }
        }
        // currentZoom changes only when the factor is applied to a live preview.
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

    /**
     * Same shape as getMaxZoomFactor: answered now with the permission, otherwise parked until the
     * permission flow or a camera event answers it.
     */
    public void isFlashAvailable(FlashAvailableCallback flashAvailableCallback) {
        if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            flashCallbackRef = new SoftReference<>(flashAvailableCallback);
            requestCameraPermissionQuiet();
        } else {
            cameraManager.getCameraParams();
            flashAvailableCallback.onFlashAvailable(cameraManager.isFlashAvailable());
        }
    }

    /**
     * Applies the torch immediately while previewing or decoding, otherwise stores it as the flash
     * state for the next camera open.
     */
    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
        if (flashButton != null) {
            updateFlashIcon(enabled, flashButtonTint);
        }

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
        // Marks the camera as active even when no surface has reported a size yet.
        isCameraActive = true;

        // The front camera hides the flash button on the next startScanning.
        if (cameraPosition == SyledexCameraPosition.FRONT) {
            frontCameraActive = true;
        } else {
            frontCameraActive = false;
        }
        // With a session running, the camera is reopened only when the current lens facing differs
        // from the requested one, so selecting the current camera does nothing more.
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
        // Already previewing or decoding: nothing more to do.
        if (isPreviewActive()) {


            return;
        }
        // Three paths: without permission it is requested and the start deferred through
        // permissionRequested; with a ready camera the preview starts; otherwise the camera is
        // opened after 300 ms and resumeOperations repeats this call once the camera reports
        // ready.
        if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
            permissionRequested = true;
            requestCameraPermission();
        } else if (isCameraReady()) {
            cameraStartPending = true;
            cameraSessionActive = true;
            // This value becomes the tenth ROI argument; pauseScanning passes false there and
            // updateRoiOverlay passes the inverse of pendingFlag.
            boolean mirrorImages = true;
            if (config.isRegionOfInterestVisible()) {
                overlayManager.addROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0.0F, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), mirrorImages, config.isScanningIndicatorAlwaysVisible());
            }

            scanningFrozen = false;
            // If the configured resolution differs, the camera is reconfigured instead of started,
            // and permissionRequested makes a later resumeOperations with the camera ready call
            // startCamera again.
            if (config != null && cameraManager.getCameraResolution() != config.getSyledexResolution()) {
                permissionRequested = true;
                cameraManager.setCameraResolution(config.getSyledexResolution(), true);
            } else {
                state = SyledexState.PREVIEW_ACTIVE;
                cameraManager.startCameraPreview();
            }
        } else {
            permissionRequested = true;
            if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                // Posted with a delay of 300 ms; openCamera does nothing while another open is in
                // progress or when the surface has no display.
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
        // Power saving and its counters are reset on every call, even when decoding is already
        // active.
        setPowerSavingLevel(config.getPowerSavingMode());
        clearAllResultsForPowerSavingMode();
        isDecoding.set(false);
        if (closeAutoHide) {
            // Visibility changes are posted to run on the main thread.
            post(() -> closeButton.setVisibility(VISIBLE));
        }
        if (flashAutoRestore) {
            setFlashEnabled(flashEnabled);
            updateFlashIcon(flashEnabled, flashButtonTint);
            // The flash button is not shown for the front camera.
            if (frontCameraActive) {
                post(() -> flashButton.setVisibility(INVISIBLE));
            } else {
                post(() -> flashButton.setVisibility(VISIBLE));
            }
        }
        if (showZoomButton) {
            post(() -> zoomButton.setVisibility(VISIBLE));
            // The stored zoom is applied both as the initial zoom and through setZoomFactor, which
            // also updates the button state.
            setZoomFactorInitial(zoomFactor);
            setZoomFactor(zoomFactor);
        }
        decodingPaused = false;
        acceptingResults = true;
        busy.set(false);
        if (config == null) {
            throw new NullPointerException("config property needs to be set in order to start scanning process");
        }
        // Builds the gesture detector for the interactive AR modes.
        ensureArActive();
        scanningFrozen = false;
        // Continuous AR scanning rewrites the decoder config for the session: no vibration, up to
        // 200 results, no multicode caching, and ID document and Dotcode off. These values stay in
        // config; stopScanning does not restore them.
        if (!config.isCloseSessionOnResultEnabled() && config.arConfig.arMode != SyledexARMode.OFF) {
            config.setVibrateOnSuccessEnabled(false);
            config.getDecoderConfig().maximumResultsCount = 200;
            SyledexConfig.SetMulticodeCachingEnabled(false);
            SyledexConfig.SetMulticodeCachingDuration(0);
            config.getDecoderConfig().IDDocument.enabled = false;
            config.getDecoderConfig().Dotcode.enabled = false;
        }
        // An active decode session keeps its callback and state; only the setup steps above are
        // repeated.
        if (state == SyledexState.DECODING_ACTIVE) {
        } else {
            // The callback is stored before any deferral, so a later resumeOperations or
            // onCameraReady replays with it.
            this.resultCallbackRef = new SoftReference<>(resultCallback);
            this.scanRequested = true;

            if (!PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                this.decodeAwaitingCamera = true;
                this.requestCameraPermission();
            } else if (this.isCameraReady() || this.state == SyledexState.PREVIEW_ACTIVE) {
                // Resolution mismatch with the camera ready: the camera is reconfigured and the
                // scan deferred through decodeAwaitingCamera.
                if (this.isCameraReady() && this.cameraManager.getCameraResolution() != this.config.getSyledexResolution()) {
                    this.decodeAwaitingCamera = true;
                    this.cameraManager.setCameraResolution(this.config.getSyledexResolution(), true);
                } else {
                    this.cameraStartPending = true;


                    // startCamera returns at once if a preview is already active; otherwise it
                    // starts the preview or reconfigures the resolution.
                    startCamera();
                    // cameraStarted is set by pauseScanning while the camera was opening; in that
                    // case this call only leaves the preview running and consumes the flag.
                    if (this.cameraStarted) {
                        this.state = SyledexState.PREVIEW_ACTIVE;
                        this.cameraStarted = false;
                    } else {
                        arDecodeCallback.resume();

                        // DECODING_ACTIVE is what makes previewFrameReceived decode frames, and
                        // isResultPending lets onCameraReady restart scanning later.
                        this.isResultPending = true;
                        this.state = SyledexState.DECODING_ACTIVE;
                    }

                    // The plain location overlay is used for non-AR or close-on-result scanning,
                    // the cache overlay for continuous AR.
                    if (this.config.isLocationInPreviewEnabled()) {
                        if (config.arConfig.arMode == SyledexARMode.OFF || config.isCloseSessionOnResultEnabled()) {
                            this.overlayManager.addLocationOverlay();
                        } else {
                            this.overlayManager.addLocationCacheOverlay();
                        }
                    }

                    // Decoding has started, so updateRoiOverlay now takes its active branch.
                    this.pendingFlag = false;
                }
            } else {
                // Camera not ready and not previewing: the scan is deferred and, with the
                // permission granted, the camera is opened after 300 ms.
                this.decodeAwaitingCamera = true;
                if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::openCamera, 300);
                }
            }
        }


        // Stats are rebuilt on each call only when a performance callback exists, and the timers
        // of the previous stats object are stopped first.
        if (performanceCallbackRef != null) {
            invalidateStats();
            scannerStats = new BarcodeScannerStats(performanceCallbackRef);
        }
    }

    /**
     * Ends the session: hides the buttons, may emit session-end results, clears per-session
     * selections and caches, and closes the camera if a preview or session was running. Each step
     * is wrapped so a failure does not skip the rest.
     */
    public void stopScanning() {
        // Results are accepted again, and flash and zoom return to their defaults for the next
        // session.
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
        try {
            // AR decoding is paused before overlays are reset and the camera closed.
            arDecodeCallback.pause();
        } catch (Throwable ignored) {/* ignore */}
        try {
            stopOverlayLoop();
        } catch (Throwable ignored) {/* ignore */}
        this.overlayManager.reset();
        try {
            // busy allows this emit once; it is not reset here, so a second stop without a start
            // in between emits nothing.
            if (this.config != null && this.config.arConfig != null
                            && this.config.arConfig.emitResultsAtSessionEndOnly
                            && this.busy.compareAndSet(false, true)) {
                final SyledexARMode emitMode = this.config.arConfig.arMode;
                final Syledex.BKImage as = this.lastResultImage;
                // InteractiveDisabled emits the selected arResults with no limit logic, the other
                // two modes emit pendingResults the same way. Copies are taken because the
                // originals are cleared a few steps later.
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
        // Caches are cleared only after the emit above, which has already taken an array copy of
        // bitmapCache for its callback task.
        this.bitmapCache.clear();
        this.thumbnailCache.clear();
        this.cachedBarcodeKeys.clear();
        this.scanningFrozen = false;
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
        // A fresh duplicate log lets codes seen in this session be reported again in the next one.
        this.decodeLog = new ArrayList<>();
        this.decodingPaused = false;
        try {
            this.invalidateStats();
        } catch (Throwable ignored) {/* ignore */}
        this.isResultPending = false;
        // Any preview or session is torn down. state is set to PREVIEW_ACTIVE so that stopPreview
        // sees an active preview and stops it; stopPreview then moves state to CAMERA_NOT_READY.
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
            // The next camera open starts unzoomed.
            this.cameraManager.setInitialZoom(1.0f);
        } catch (Throwable ignored) {/* ignore */}
    }

    /**
     * Renders the last kept frame into a plain image with no location boxes and delivers it with
     * an empty result array.
     */
    public void captureImage() {
        // Works only after previewFrameReceived stored a frame with double-tap freeze on.
        // Otherwise nothing happens.
        if (frameBytes != null && frameWidth > 0 && frameHeight > 0) {
            Display display = getDisplay();
            // Display rotation index passed to the renderer; 0 when the view is not attached to a
            // display.
            int rotation = (display != null) ? display.getRotation() : 0;

            // Convert the latest frame bytes to a Syledex.BKImage
            this.currentImage2 = new Syledex.BKImage(frameBytes, frameWidth, frameHeight);

            // Crop + rotate + overlay locations and draw the crop border
            overlayBitmap = BarcodeRenderer.cropAndDrawResult(
                    this.currentImage2,
                    rotation,
                    this.getWidth(),
                    this.getHeight(),
                    previewContainer.getSurfaceView().getMeasuredWidth(),
                    previewContainer.getSurfaceView().getMeasuredHeight(),
                    null, // No results to highlight
                    config.getLocationLineColor(),
                    config.getLocationLineWidth()
            );

            // resultCallbackRef must have been set by startScanning before this runs; get() may
            // return null, and that value is passed on as it is.
            SyledexResultCallback callbackObj = resultCallbackRef.get();
            Syledex.Result[] results = new Syledex.Result[0]; // No results to display

            BarcodeRenderer.notifyResultCallback(
                    callbackObj,
                    results,
                    null, // No Syledex.BKImage to return here
                    overlayBitmap // Send the rendered overlay bitmap to callback
            );
        }
    }

    /**
     * Pauses decoding without closing the camera: clears the duplicate log, stats and power-saving
     * history, redraws the ROI in its paused form and drops state back to PREVIEW_ACTIVE.
     */
    public void pauseScanning() {
        decodingPaused = true;
        decodeLog = new ArrayList<>();
        invalidateStats();
        clearAllResultsForPowerSavingMode();
        // Update ROI overlay
        overlayManager.updateROIOverlay(
                config.getRegionOfInterest(),
                config.getRoiLineColor(),
                config.getRoiLineWidth(),
                config.getRoiOverlayBackgroundColor(),
                0.0f,
                Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"),
                config.getScanningIndicatorColor(),
                config.getScanningIndicatorWidth(),
                config.getScanningIndicatorAnimation(),
                false,
                config.isScanningIndicatorAlwaysVisible()
        );
        // true makes later updateRoiOverlay calls take the paused branch.
        pendingFlag=true;
        // Update preview state
        if (isPreviewActive()) {
            state = SyledexState.PREVIEW_ACTIVE;
        }

        // Handle camera state if in transitional state
        if (state == SyledexState.CAMERA_NOT_READY ||
                state == SyledexState.CAMERA_IS_OPENING) {
            cameraStarted = true;
        }
    }

    @Override
    public void previewFrameReceived(byte[] frame, int width, int height, int orientation, Image videoFrame) {
        // Update stats
        if (scannerStats != null) scannerStats.incrementFPS();
        // Counted for every frame, before any skip.
        frameCount++;
        long now = System.currentTimeMillis();

        // --- Power saving gating (levels 1-5) ---
         if (config.getPowerSavingMode() > 0 ) {
            // 0) Prune window and count the budget
            long windowStart = System.currentTimeMillis() - 1000;
            // Drops decodes older than one second from the head and subtracts their time. E.g. at
            // now 5000 with entries at 3900 (30 ms) and 4200 (40 ms), windowStart is 4000, the
            // first entry goes and 30 ms is subtracted, leaving 40.
            synchronized (decodeHistory) {
                while (!decodeHistory.isEmpty() && decodeHistory.peek().timestampMs < windowStart) {
                    DecodeEntry old = decodeHistory.poll();
                    spentMsInLastSecond -= old.decodeTimeMs;
                }
            }
            // Per-level settings: a per-second budget, where -1 means no budget, and how often a
            // full-resolution attempt is made.
            PowerLevelConfig cfg = PowerLevelConfig.forLevel(config.getPowerSavingMode());

            // Budget exhausted: the Image is closed here because no decoder will receive it.
            if (cfg.budgetMsPerSec != -1 &&
                    spentMsInLastSecond >= cfg.budgetMsPerSec) {
                if (videoFrame != null) videoFrame.close();
                Log.d("BarkoderView44", "Frame skipped - budget exhausted ("
                        + spentMsInLastSecond + "ms/" + cfg.budgetMsPerSec + "ms)");
                return;
            }

            // 2) Single-slot policy
            if (!isDecoding.compareAndSet(false, true)) {
                if (videoFrame != null) videoFrame.close();
                Log.d("BarkoderView44", "Frame skipped - decoder busy");
                return;
            }
             // Counts only frames that claimed the slot.
             decodeAttemptCount++;
             boolean fullResThisAttempt;
             // E.g. fullEveryNAttempts 3: attempts 3, 6 and 9 decode at full resolution, the
             // others do not.
             if (cfg.fullEveryNAttempts > 1) {

                 // Full-res only on every Nth attempt
                fullResThisAttempt = (decodeAttemptCount % cfg.fullEveryNAttempts == 0);
             } else {
                 // Always try full-res
                 fullResThisAttempt = true;
             }
             // --- 3) Full-resolution decoding is only toggled for frames of at least 1920x1080 ---
             if (width >= 1920 && height >= 1080) {
             if (fullResThisAttempt) {
                 Syledex.SetCustomOption(config.getDecoderConfig(),
                         "disable_full_resolution_decode", 0);
             } else {
                 Syledex.SetCustomOption(config.getDecoderConfig(),
                         "disable_full_resolution_decode", 1);
             }
             } else {
                // Smaller frames keep full-resolution decoding enabled. The option is written into
                // the shared decoder config, so its last value stays in force for later frames
                // even after power saving is turned off.
                Syledex.SetCustomOption(config.getDecoderConfig(),
                        "disable_full_resolution_decode", 0);
             }
        }
        long start = System.currentTimeMillis();
        // A per-frame clone replaces this when OCR is dropped for the frame, leaving the shared
        // config unchanged.
        Syledex.Config callConf = config.getDecoderConfig(); // may be overridden
        boolean ocrWanted = config.getDecoderConfig().OCRText.enabled;
        boolean codesEnabled = isAnyCodeTypeEnabled(config.getDecoderConfig());
        int limit = SyledexConfig.GetThreadsLimit();

        // OCR and barcodes compete only when both are enabled; otherwise the config is used
        // unchanged.
        if (ocrWanted && codesEnabled) {
            // With one thread, OCR is skipped whenever its cumulative time leads; e.g. OCR at 900
            // ms against barcodes at 600 ms gives a barcodes-only frame.
            if (limit == 1) {
                // Strict alternation: if OCR has already taken longer, drop OCR this frame
                if (totalOCRTime > totalBarcodeTime) {
                    // Per-call clone with OCR off
                    callConf = config.getDecoderConfig().clone();
                    callConf.OCRText.enabled = false;
                }
            } else if (limit > 1) {
                // Every Nth frame: run OCR; otherwise run barcodes-only
                int idx = frameCounter2.getAndIncrement();
                // E.g. limit 3: frames 0, 3 and 6 keep OCR on, frames 1, 2, 4 and 5 are barcodes
                // only.
                if ((idx % limit) != 0) {
                    callConf = config.getDecoderConfig().clone();
                    callConf.OCRText.enabled = false;
                }
            }
            // limit <= 0: leave OCR as-is
        }
        // Frames are kept for freezing only when double-tap freeze is on and an AR mode is active.
        boolean doubletap = config.arConfig.doubleTapToFreezeEnabled && config.arConfig.arMode != SyledexARMode.OFF;
        if (doubletap) {
            if (frame != null && frame.length > 0) {
                // The byte array is kept by reference, not copied.
                frameBytes = frame;
                frameWidth = width;
                frameHeight = height;
                frozenImageRotation =orientation;
                currentImage2 = new Syledex.BKImage(frameBytes, frameWidth, frameHeight);
            } else if (videoFrame != null) {
                try {
                    // An Image frame is converted to bytes here, before the decode call below may
                    // take it over or close it.
                    byte[] copy = imageToBytes(videoFrame); // try to convert the Image to bytes
                    if (copy != null && copy.length > 0) {
                        frameBytes = copy;
                        frameWidth = width;
                        frameHeight = height;
                        frozenImageRotation =orientation;
                        currentImage2 = new Syledex.BKImage(frameBytes, frameWidth, frameHeight);
                    }
                } catch (Exception e) {
                    Log.i("error", e.toString());
                }

            }

        }
        // Show camera container if needed
        if (previewContainer.getVisibility() != View.VISIBLE && isPreviewActive()) {
            // Posted so the visibility change happens on the main thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    previewContainer.setVisibility(View.VISIBLE);
                }
            });

        }
        // Handle state-specific overlay updates
        if (state == SyledexState.PREVIEW_ACTIVE && config != null) {
            // The ROI is refreshed on every frame while previewing or decoding.
            updateRoiOverlay(false);
        }else
        if (state == SyledexState.DECODING_ACTIVE && config != null) {
            updateNoActiveDecodersText();
            updateRoiOverlay(false);
        }
        // Decoder busy check
        if (Syledex.IsDecoderBusy() && videoFrame != null) {
            videoFrame.close();
            isDecoding.set(false);
            return;
        }
        // Decoding
        if (state == SyledexState.DECODING_ACTIVE && config != null) {
             // Byte frames always use decodeCallback; Image frames pick a listener by whether a
             // result image or thumbnail is wanted.
             if (frame != null) {
                // Decode the raw frame bytes
                Syledex.BKImage fullRes = new Syledex.BKImage(frame, width, height);
                // Orientation, start time and config are set on the listener before the
                // asynchronous call so they are there when results arrive.
                decodeCallback.setOrientation(orientation);
                decodeCallback.setDecodeContext( start,  callConf);
                Syledex.DecodeImageAsync(callConf, fullRes, decodeCallback);
                if (scannerStats != null) scannerStats.incrementDPS();
            } else if (videoFrame != null) {
                int decodedResult=-1;
                arDecodeCallback.setOrientation(orientation);
                resultListener.setOrientation(orientation);

                // In AR modes the AR image-result and thumbnail flags decide the listener;
                // otherwise the plain config flags decide.
                if (config.arConfig.arMode != SyledexARMode.OFF) {
                    if (config.arConfig.imageResultEnabled || config.arConfig.barcodeThumbnailOnResult) {
                        arDecodeCallback.setDecodeContext(start,callConf);
                        decodedResult = Syledex.DecodeImageAsync(callConf, videoFrame, arDecodeCallback);
                    } else {
                        resultListener.setFrameData(start,callConf);
                        decodedResult=Syledex.DecodeImageAsync(callConf, videoFrame, resultListener);
                    }

                }
                else if(config.isImageResultEnabled() || config.getThumbnailOnResulEnabled()){
                    arDecodeCallback.setDecodeContext(start, callConf);
                    decodedResult = Syledex.DecodeImageAsync(callConf, videoFrame, arDecodeCallback);
                    frameCounter++;
                } else {
                    resultListener.setFrameData(start, callConf);
                    decodedResult = Syledex.DecodeImageAsync(callConf, videoFrame, resultListener);
                }
                if (scannerStats != null) scannerStats.incrementDPS();
                // On -1 the Image is closed and the slot released here.
                if (decodedResult == -1) {
                    if (videoFrame != null)  videoFrame.close();
                    isDecoding.set(false);
                }

            }


        } else {
            // Not decoding: the slot is freed and the frame goes to the preview-frames callback,
            // which takes over closing the Image.
            isDecoding.set(false);
            dispatchPreviewFrame(frame, width, height, orientation, videoFrame);
        }
    }

    /**
     * Resets the budget window and frees the decode slot; called on start, pause and stop.
     */
    public void clearAllResultsForPowerSavingMode() {
           synchronized (decodeHistory) {
               decodeHistory.clear();            // drop all past results
               spentMsInLastSecond = 0;          // reset the counter
           }
           // allow decoding again:
           isDecoding.set(false);
    }

    /**
     * True if any barcode symbology is enabled. OCRText is not part of the check, so
     * previewFrameReceived can tell when OCR and barcodes both need decoding time.
     */
    boolean isAnyCodeTypeEnabled(Syledex.Config cfg) {
        if (cfg == null) return false;
        return  cfg.Aztec.enabled ||
                cfg.AztecCompact.enabled ||
                cfg.QR.enabled ||
                cfg.QRMicro.enabled ||
                cfg.Code128.enabled ||
                cfg.Code93.enabled ||
                cfg.Code39.enabled ||
                cfg.Code32.enabled ||
                cfg.Telepen.enabled ||
                cfg.Codabar.enabled ||
                cfg.Code11.enabled ||
                cfg.Msi.enabled ||
                cfg.UpcA.enabled ||
                cfg.UpcE.enabled ||
                cfg.UpcE1.enabled ||
                cfg.Ean13.enabled ||
                cfg.Ean8.enabled ||
                cfg.PDF417.enabled ||
                cfg.PDF417Micro.enabled ||
                cfg.Datamatrix.enabled ||
                cfg.Code25.enabled ||
                cfg.Interleaved25.enabled ||
                cfg.ITF14.enabled ||
                cfg.IATA25.enabled ||
                cfg.Matrix25.enabled ||
                cfg.Datalogic25.enabled ||
                cfg.COOP25.enabled ||
                cfg.Dotcode.enabled ||
                cfg.IDDocument.enabled ||
                cfg.Databar14.enabled ||
                cfg.DatabarLimited.enabled ||
                cfg.DatabarExpanded.enabled ||
                cfg.PostalIMB.enabled ||
                cfg.Postnet.enabled ||
                cfg.Planet.enabled ||
                cfg.AustralianPost.enabled ||
                cfg.RoyalMail.enabled ||
                cfg.KIX.enabled ||
                cfg.JapanesePost.enabled ||
                cfg.MaxiCode.enabled;
    }

    /**
     * Freezes scanning in interactive AR mode when the session is not closed on result:
     * pauses AR decoding, stops the overlay loop, closes the camera and shows the frozen frame.
     * Does nothing if scanning is already frozen.
     */
    public void freezeScanning() {
        if (config.isCloseSessionOnResultEnabled()) {return;}
        if (config.arConfig.arMode != SyledexARMode.InteractiveDisabled && config.arConfig.arMode != SyledexARMode.InteractiveEnabled) {
            return;
        }
        if (scanningFrozen) {
            return;
        }
            // The teardown matches the double-tap freeze in startArMode, but this method also sets
            // scanningFrozen.
            arDecodeCallback.pause();
             // Update UI
             stopOverlayLoop();
            // Reset decode log
            decodeLog = new ArrayList<>();
            decodingPaused = false;
            invalidateStats();
            isResultPending = false;
            // Stop preview and decoding

            if (isPreviewActive() || cameraSessionActive) {
                state = SyledexState.PREVIEW_ACTIVE;
                cameraStartPending = false;
                overlayManager.removeLocationOverlay();
                overlayManager.removeROIOverlay();
                stopPreview();
                cameraManager.closeCamera();
                cameraSessionActive = false;
            }

            // Show captured frame if available
        showFrozenFrame();
             // scanningFrozen makes further freeze calls return early until unfreezeScanning
             // clears it.
             scanningFrozen = true;
            // Update flags
            frozenFrameShown = true;

    }

    /**
     * Leaves a frozen frame: brightens the frozen bitmaps once, restores the zoom as initial zoom,
     * resumes AR decoding and restarts scanning. The frozen view itself is not removed here.
     */
    public void unfreezeScanning() {
        if (frozenFrameView != null && frozenFrameView.getParent() != null){    // unfreeze only when it was actually frozen
            // firstFrame makes the brightening happen once per frozen view; hideFrozenFrame resets
            // it.
            if (!firstFrame) {
                if (arBitmap != null) {

                    Bitmap target1 = arBitmap;
                    // The bitmap is drawn onto itself through the color filter, changing it in
                    // place; a Canvas needs a mutable bitmap for this.
                    Canvas canvas = new Canvas(target1);
                    Paint paint = new Paint();
// 1) Build your ColorMatrix (brightness × factor, alpha × 1):

                    ColorMatrix cm = new ColorMatrix(new float[]{
                            1.3f, 0, 0, 0, 0,
                            0, 1.3f, 0, 0, 0,
                            0, 0, 1.3f, 0, 0,
                            0, 0, 0, 1, 0
                    });

// 2) Put it into a ColorFilter:
                    paint.setColorFilter(new ColorMatrixColorFilter(cm));

// 3) Draw with that paint—every pixel gets brightened:
                    canvas.drawBitmap(target1, 0, 0, paint);
                    frozenFrameView.postInvalidate();
                    firstFrame = true;
                }
                // debugBitmap is brightened even when arBitmap is null. A frozen view is only
                // attached when debugBitmap was non-null, so it exists whenever this branch runs.
                Bitmap target2 = debugBitmap;
                Canvas canvas = new Canvas(target2);
                Paint paint = new Paint();
// 1) Build your ColorMatrix (brightness × factor, alpha × 1):

                ColorMatrix cm = new ColorMatrix(new float[]{
                        1.3f, 0, 0, 0, 0,
                        0, 1.3f, 0, 0, 0,
                        0, 0, 1.3f, 0, 0,
                        0, 0, 0, 1, 0
                });

// 2) Put it into a ColorFilter:
                paint.setColorFilter(new ColorMatrixColorFilter(cm));

// 3) Draw with that paint—every pixel gets brightened:
                canvas.drawBitmap(target2, 0, 0, paint);
                frozenFrameView.postInvalidate();
                firstFrame = true;
            }
            // Parameters are reloaded before the zoom is set, as in surfaceChanged.
            cameraManager.getCameraParams();
            if (currentZoom != 1.0f) {
                cameraManager.setInitialZoom(currentZoom);
            }
            arDecodeCallback.resume();
            // startScanning finds the camera closed and takes its deferred path, opening the
            // camera and replaying the scan with the stored callback.
            startScanning(resultCallbackRef.get());
            scanningFrozen = false;
            cameraOpenedFlag = false;
            frozenFrameShown = false;

        }
    }

    /**
     * Removes only the first pending result with that text; one entry per text is expected.
     */
    public void removeResultFromList(String codeToRemove) {
        Iterator<Syledex.Result> iterator = pendingResults.iterator();
        while (iterator.hasNext()) {
            Syledex.Result result = iterator.next();
            if (result.textualData.equals(codeToRemove)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Starts the AR overlay loop that periodically refreshes overlays (barcodes and texts)
     * at 60 fps for the SMOOTH overlay refresh mode and at 30 fps otherwise.
     */
    public void startOverlayLoop() {
        if (isOverlayLoopRunning) return;
        isOverlayLoopRunning = true;
        // Choose refresh rate based on overlay refresh mode
        int refreshRateFps = (config.arConfig.overlayRefresh == SyledexAROverlayRefresh.SMOOTH) ? 60 : 30;
        // E.g. 60 fps gives 16 ms and 30 fps gives 33 ms with integer division.
        long intervalMillis = 1000 / refreshRateFps;

        overlayLoopTask = new Runnable() {
            // Timestamp of the previous tick, belonging to this loop only and separate from the
            // field of the same name.
            private long lastFrameTime = 0;
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                    // Each tick redraws from previousResults, which may be the same batch for many
                    // ticks.
                    overlayManager.updateLocations(previousResults);
                    switch (config.arConfig.getARMode()) {
                        case InteractiveDisabled:
                            updateArOverlay(previousResults, lastLocationImage);
                            break;

                        case NonInteractive:
                        case InteractiveEnabled:
                            // handleNewResults can emit results, so in these modes the loop drives
                            // result delivery as well as drawing.
                            handleNewResults(previousResults, lastLocationImage);

                            if (config.arConfig.resultLimit < 1)
                                updateResultsOverlay(previousResults, lastLocationImage);
                            else
                                updateLimitedResults(previousResults, lastLocationImage);
                            break;

                        default:
                            // Nothing else to update
                            break;
                    }

                // Wait until the next frame slot, at least 1 ms
                long targetDelay = Math.max(1, (lastFrameTime + intervalMillis) - System.currentTimeMillis() - 2);

                // E.g. interval 33 with the last tick at 1000 and now 1010 gives 1000 + 33 - 1010
                // - 2 = 21 ms. On the first tick lastFrameTime is 0, so the result is negative and
                // the delay is 1 ms.
                uiHandler2.postDelayed(this, targetDelay);
                lastFrameTime = currentTime;
            }
        };
        uiHandler2.post(overlayLoopTask); // Start immediately
    }

    /**
     * Takes a decoded batch with its image. It records history, and while decoding is active
     * stores the batch for the overlay loop, routes it and sets decodingPaused; a 500 ms timer
     * then stops the overlay loop unless another batch arrives.
     */
    void handleDecodeResults(Syledex.Result[] results, Syledex.BKImage decodedImage) {
        // Surface size is refreshed here so hit-testing and overlays use the current measurements.
        offsetX = previewContainer.getSurfaceView().getMeasuredWidth();
        offsetY = previewContainer.getSurfaceView().getMeasuredHeight();

        if (decodedImage !=null) {
            imageWidth=decodedImage.width;
            imageHeight=decodedImage.height;
            currentImage = decodedImage;
            // History is recorded for every batch that comes with an image, even outside
            // DECODING_ACTIVE.
            recordResults(results);
            Syledex.BKLocation[] barcodeLocations; // Declare the variable
            if (state == SyledexState.DECODING_ACTIVE) {
                barcodeLocations = BarcodeRenderer.getLocations(results); // Assign the value
                // A batch without locations is dropped entirely and does not restart the idle
                // timer.
                if (barcodeLocations == null || barcodeLocations.length == 0) {
                    Log.e("TouchEvent", "No barcode locations available.");
                    return;
                }
                this.detectedResults = results;
                this.lastResultImage = decodedImage; // store the image
                this.previousResults=results;
                this.lastLocationImage = decodedImage;

                // Add the results to the tracking batch
                for (Syledex.Result r : results) {
                    if(!decodedTexts.contains(r.textualData)){
                        trackedBatch.add(r);
                        decodedTexts.add(r.textualData);
                    }
                }

                // Non-AR and close-on-result batches are handled at once; continuous AR relies on
                // the overlay loop, which is started here if needed.
                if (config.arConfig.getARMode()== SyledexARMode.OFF ||
                        config.isCloseSessionOnResultEnabled()) {
                    processDetectedResults(results, decodedImage);
                } else {
                    if (!isOverlayLoopRunning) startOverlayLoop();
                }

                // ✅ If close session on result is enabled, stop preview or AR loop as needed
                if (config != null && config.isCloseSessionOnResultEnabled()) {
                    state=SyledexState.PREVIEW_ACTIVE;
                    playSuccessBeep();
                    vibrateOnSuccess();
                }
                // ✅ Pause decoding on successful scan
                decodingPaused = true;
            }

            // Stop the overlay loop if no new results arrive within 500 ms
            delayHandler.removeCallbacks(pendingRunnable);
                pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    stopOverlayLoop();
                }
            };
            // removeCallbacks above cancels the previous timer, so the loop stops only 500 ms
            // after the last batch with an image.
            delayHandler.postDelayed(pendingRunnable, 500);
        } else {
            // A null image clears the size and image used by hit-testing; the batch is otherwise
            // ignored.
            imageWidth = 0;
            imageHeight = 0;
            currentImage = null;
            Log.w("SyledexView", "Received null decodedImage");
        }

    }

    /**
     * Safe to call when no loop ever started; the flag is cleared either way so the next batch can
     * start it again.
     */
    public void stopOverlayLoop() {
        if (overlayLoopTask != null) {
            uiHandler2.removeCallbacks(overlayLoopTask);
        }
        isOverlayLoopRunning = false;
    }

    public float getCurrentZoomFactor() {
        return currentZoom;
    }

    /**
     * Attaches the bitmap as a named descriptor to results[0], replacing its images array with a
     * copy one element longer; callers pass that result's current images.
     */
    public void addImage(Bitmap arImage, String identifier, Syledex.BKImageDescriptor[] images, Syledex.Result[] results) {
        if (arImage != null) {
            Syledex.BKImageDescriptor imageDescriptor = new Syledex.BKImageDescriptor(arImage, identifier);
            results[0].images = addImageDescriptor(images, imageDescriptor);
        } else {
            Log.e("ImageError", "Attempted to add a null image with name: " + identifier);
        }
    }

    /**
     * E.g. an array of 2 becomes 3 with the new descriptor last; null is treated as an empty
     * array.
     */
    public Syledex.BKImageDescriptor[] addImageDescriptor(Syledex.BKImageDescriptor[] images, Syledex.BKImageDescriptor newImage) {
        if (images == null) {
            images = new Syledex.BKImageDescriptor[0];
        }

        // Create a new array with one more space
        Syledex.BKImageDescriptor[] updatedImages = new Syledex.BKImageDescriptor[images.length + 1];

        // Copy existing elements to the new array
        System.arraycopy(images, 0, updatedImages, 0, images.length);

        // Add the new image descriptor
        updatedImages[images.length] = newImage;

        return updatedImages; // Return the updated array
    }

    // Hands the frame to the preview-frames callback on the UI thread, or closes it when nobody takes it
    void dispatchPreviewFrame(byte[] frame, int width, int height, int orientation, Image videoFrame) {
        // The callback is looked up on the main thread when the task runs, so a callback collected
        // in the meantime still leads to the Image being closed.
        if (previewFramesCallbackRef != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    SyledexPreviewFramesCallback callback = previewFramesCallbackRef.get();
                    if (callback != null) {
                        callback.previewFrameReceived(frame, width, height, orientation, videoFrame);
                    } else if (videoFrame != null) {
                        videoFrame.close();
                    }
                }
            });
        } else if (videoFrame != null) {
            videoFrame.close();
        }
    }

    /**
     * Display rotation in degrees, 0 when the view is not attached to a display.
     */
    private int getDisplayRotationDegrees() {
        Display display = getDisplay();
        int rotationIndex = display != null ? display.getRotation() : 0;
        return rotationToDegrees(rotationIndex);
    }

    private void setPowerSavingLevel(int level) {
        powerSaver.setLevel(level);
        powerSaver.reset();
        // Any power-saving level forces one decoder thread, which puts OCR on the
        // strict-alternation rule in previewFrameReceived.
        // Level 0 puts back the limit that the first forcing replaced.
        if (level > 0) {
            if (threadsLimitBeforePowerSaving < 0) threadsLimitBeforePowerSaving = SyledexConfig.GetThreadsLimit();
            SyledexConfig.SetThreadsLimit(1);
        } else if (threadsLimitBeforePowerSaving >= 0) {
            SyledexConfig.SetThreadsLimit(threadsLimitBeforePowerSaving);
            threadsLimitBeforePowerSaving = -1;
        }
        // Failures while setting the camera frame rate are ignored.
        try {
            if (cameraManager != null) {
                cameraManager.setRequestedFps(powerSaver.getConfig().cameraFps);
            }
        } catch (Throwable ignored) {}
    }

    private void updateZoomIcon(boolean zoomedIn, @Nullable Integer color) {
        // Called off the main thread it reposts itself to the button, so zoomButton must exist at
        // that point.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            zoomButton.post(() -> updateZoomIcon(zoomedIn, color));
            return;
        }

        // A stored custom icon wins over the built-in zoom resources; zoomedIn picks
        // zoomInIcon, otherwise zoomOutIcon.
        Drawable baseIcon = zoomedIn ? zoomInIcon : zoomOutIcon;
        if (baseIcon != null) {
            Drawable iconToUse = baseIcon.mutate();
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

        // Used only when configureZoomButton never stored an icon for this state.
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

    /**
     * Picks the stored icon for the state, or a built-in resource when none is stored; flashButton
     * must exist when this runs.
     */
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

    private boolean isCameraReady() {
        return state == SyledexState.CAMERA_READY;
    }

    /**
     * Decoding counts as previewing.
     */
    private boolean isPreviewActive() {
        return state == SyledexState.PREVIEW_ACTIVE || state == SyledexState.DECODING_ACTIVE;
    }

    public SyledexView(Context context) {
        this(context, null);
    }

    /**
     * Constructor for code that chooses the camera path directly; XML attributes are not read.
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
        // forceLegacyCamera is read before initView so the camera manager is created with it.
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

    /**
     * Builds the camera manager, preview container, touch handling and decode listeners, with
     * state starting at CAMERA_NOT_READY. The manager is created before
     * setAttributeValuesOrDefault because that method calls setZoomFactor and setFlashEnabled,
     * which use it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context, AttributeSet attrs) {
        uiHandler = new Handler(Looper.getMainLooper());
        state = SyledexState.CAMERA_NOT_READY;

        cameraManager = BKDCameraUtils.createBKDCameraManager(context, forceLegacyCamera, this, this);

        permissionRequested = false;
        decodeAwaitingCamera = false;
        setAttributeValuesOrDefault(attrs);

        previewContainer = new SyledexCameraContainer(context);
        previewContainer.setVisibility(INVISIBLE);
        // Every touch feeds the pinch detector; taps reach gestureDetector only in
        // InteractiveDisabled or InteractiveEnabled mode while decoding. Returning true consumes
        // all touches, and config must already be set.
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                SyledexARMode arMode = config.arConfig.arMode;
                if (arMode != SyledexARMode.OFF && arMode != SyledexARMode.NonInteractive
                        && state == SyledexState.DECODING_ACTIVE) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
        // This view receives the surface lifecycle callbacks.
        previewContainer.getSurfaceView().getHolder().addCallback(this);
        addView(previewContainer);

        if (context instanceof Activity) {
            container = ((Activity) context).findViewById(android.R.id.content);
        }

        // A pinch scales the current zoom by the gesture factor; e.g. zoom 2.0 and factor 1.1 give
        // 2.2, applied when it lies between 1 and the camera maximum and differs from the current
        // zoom.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (config != null && config.isPinchToZoomEnabled() && isPreviewActive()) {
                    float newZoom = cameraManager.getCurrentZoomState() * detector.getScaleFactor();
                    cameraManager.getCameraParams();
                    if (newZoom >= 1.0 && newZoom <= cameraManager.getMaxCameraZoom() && newZoom != cameraManager.getCurrentZoomState()) {
                        cameraManager.setCameraZoom(newZoom);
                        currentZoom = newZoom;
                        // Below 1.03 the button shows the unzoomed state regardless of
                        // zoomThreshold.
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
        // The listeners get soft references to this view.
        decodeCallback = new BKImageDecodeListener(new SoftReference<>(this));
        arDecodeCallback = new ImageDecodeListener(new SoftReference<>(this));
        resultListener = new BKDResultListener(new SoftReference<>(this));
    }

    /**
     * Maps the four location points from image coordinates to view coordinates for the current
     * rotation, then tests the tap against the polygon for TIGHT or NONE, or against the bounding
     * box widened by 20 on every side. The location must have at least four points, and a detached
     * view never matches.
     */
    final boolean isPointInsideLocation(float px, float py, Syledex.BKLocation loc, int imageW, int imageH, int displayW, int displayH) {
        Display display = this.getDisplay();
        if (display == null) return false;
        int rotation = display.getRotation();
        // In ROTATION_0 and ROTATION_180 the scale uses displayH over imageW; e.g. displayH 2000
        // and imageW 1000 give 2.0.
        float scale = (float) displayW / imageW;
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            scale = (float) displayH / imageW;
        }
        // Offsets center the display-sized mapping on this view; e.g. a display width of 1200 and
        // a view width of 1080 give 60.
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
                    // E.g. imageH 720, point (100, 200) and scale 2 give rx = (720 - 200) * 2 -
                    // offsetX = 1040 - offsetX and ry = 200 - offsetY.
                    rx = (imageH - loc.points[i].y) * scale - offsetX;
                    ry = loc.points[i].x * scale - offsetY;
            }
            x[i] = rx;
            y[i] = ry;
        }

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
            // The region is clipped to the polygon's bounding box truncated to integers, and the
            // tap is truncated too.
            region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            return region.contains((int) px, (int) py);

        } else {
            // Everything else: check bounding box with tolerance
            float left = Math.min(Math.min(x[0], x[1]), Math.min(x[2], x[3]));
            float right = Math.max(Math.max(x[0], x[1]), Math.max(x[2], x[3]));
            float top = Math.min(Math.min(y[0], y[1]), Math.min(y[2], y[3]));
            float bottom = Math.max(Math.max(y[0], y[1]), Math.max(y[2], y[3]));
            int tolerance = 20;
            return px >= left - tolerance && px <= right + tolerance &&
                    py >= top - tolerance && py <= bottom + tolerance;
        }
    }

    /**
     * Applies the XML zoom and flash attributes through the setters; without attributes zoom is
     * set to 1 and flash off.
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
        // Guards against a second open while one is in progress; without a display on the surface
        // nothing happens and state stays as it was.
        if (state != SyledexState.CAMERA_IS_OPENING) {
            previewContainer.setVisibility(INVISIBLE);
            if (previewContainer.getSurfaceView().getDisplay() != null) {
                state = SyledexState.CAMERA_IS_OPENING;
                if (config != null) {
                    // Resolution is set with false here, while startCamera and startScanning pass
                    // true.
                    cameraManager.setCameraResolution(config.getSyledexResolution(), false);
                }
                cameraManager.openCamera(previewContainer.getSurfaceView());
                if (container != null) {
                    // Removed before adding so repeated opens never register the listener twice.
                    container.removeOnLayoutChangeListener(layoutChangeListener);
                    container.addOnLayoutChangeListener(layoutChangeListener);
                }
            }
        } else {
            SyledexLog.i(LOG_TAG, "Camera is opening");
        }
    }

    /**
     * Runs after every camera ready or failure event: answers parked flash and zoom queries,
     * replays a deferred startScanning in preference to startCamera when ready, then clears both
     * deferral flags either way.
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

    /**
     * Answers any parked flash and max-zoom callbacks; each posted task then sets its field to
     * null.
     */
    private void clearCallbackRefs() {
        notifyFlashAvailable(flashCallbackRef);
        notifyMaxZoomAvailable(maxZoomCallbackRef);
    }

    private void stopPreview() {
        // The preview is stopped only if one is running, but state always moves to
        // CAMERA_NOT_READY and the container is hidden on the main thread.
        if (isPreviewActive()) {
            cameraManager.stopCameraPreview(false);
        }
        state = SyledexState.CAMERA_NOT_READY;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                previewContainer.setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Hit-tests the frozen snapshot's entries using the snapshot image size and the current
     * surface size, toggles the first hit and re-renders arBitmap with the frozen geometry.
     */
    void toggleLocationSelection(float x, float y) {
        for (BarcodeCacheEntry entry : visibleEntries) {
            if (entry.currentLocation == null) continue;
            if (isPointInsideLocation(x, y, entry.currentLocation, currentImage3.width, currentImage3.height, offsetX, offsetY)) {
                entry.isSelected = !entry.isSelected;
                arBitmap = BarcodeRenderer.renderArOverlay(resultHistory, currentImage3, visibleEntries, frozenRotation, frozenFrameWidth, frozenFrameHeight, config.arConfig.nonSelectedLocationLineColor, config.arConfig.nonSelectedLocationLineWidth, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, this.getWidth(), this.getHeight(), lastMeasuredWidth, lastMeasuredHeight, config.arConfig.headerTextFormat, config.getSyledexResolution());
                frozenFrameView.setImageBitmap(arBitmap);
                break;
            }
        }
    }

    /**
     * Same teardown as stopScanning without the session-end emit and without clearing the
     * thumbnail caches, cachedBarcodeKeys or the power-saving history; used after a result limit,
     * when results have already been emitted.
     */
    private void endScanningSession() {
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
        scanningFrozen = false;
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
        decodeLog = new ArrayList<>();
        decodingPaused = false;
        try {
            invalidateStats();
        } catch (Throwable ignored) {
        }
        isResultPending = false;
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
            cameraManager.setInitialZoom(1.0f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unknown values map to 0, like ROTATION_0.
     */
    private static int rotationToDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private void invalidateStats() {
        if (scannerStats != null) {
            scannerStats.invalidateTimers();
            scannerStats = null;
        }
    }

    private void requestCameraPermission() {
        // Returns while a request is already pending. On grant the camera opens after 300 ms; on
        // denial parked callbacks are answered and deferred starts are dropped.
        if (state == SyledexState.REQUESTING_PERMISSION) return;
        state = SyledexState.REQUESTING_PERMISSION;
        PermissionFragment.request(getContext(), Manifest.permission.CAMERA, new PermissionFragment.PermissionResultCallback() {
            @Override
            public void onResult(int result) {
                // state leaves REQUESTING_PERMISSION whatever the result, so a later request can
                // start.
                state = SyledexState.CAMERA_NOT_READY;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionFragment.hasPermission(getContext(), Manifest.permission.CAMERA)) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> openCamera(), 300);
                    }
                } else {
                    clearCallbackRefs();
                    decodeAwaitingCamera = false;
                    permissionRequested = false;
                }
            }
        });
    }

    /**
     * Used by the flash and zoom queries: on grant it answers the parked callbacks without opening
     * the camera; on denial they stay parked.
     */
    private void requestCameraPermissionQuiet() {
        if (state == SyledexState.REQUESTING_PERMISSION) return;
        state = SyledexState.REQUESTING_PERMISSION;
        PermissionFragment.request(getContext(), Manifest.permission.CAMERA, new PermissionFragment.PermissionResultCallback() {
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

    /**
     * Builds a Y plane followed by interleaved V and U bytes from a three-plane Image; e.g.
     * 640x480 gives 307200 Y bytes and 153600 chroma bytes.
     */
    private static byte[] imageToBytes(android.media.Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height + (width * height / 4) * 2];

        int position = 0;
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        // Y copy
        int yRowStride = image.getPlanes()[0].getRowStride();
        // Rows without padding are copied in one read; otherwise each row is read from its stride
        // offset.
        if (yRowStride == width) {
            yBuffer.position(0);
            yBuffer.get(nv21, 0, width * height);
            position = width * height;
        } else {
            for (int row = 0; row < height; row++) {
                yBuffer.position(row * yRowStride);
                yBuffer.get(nv21, position, width);
                position += width;
            }
        }

        // UV interleave
        int uvHeight = height / 2, uvWidth = width / 2;
        int uvRowStride = image.getPlanes()[1].getRowStride();
        int uvPixelStride = image.getPlanes()[1].getPixelStride();

        // With pixel stride 2 a V-plane row of width bytes is copied as it is, as interleaved
        // chroma.
        if (uvPixelStride == 2) {
            // Semi-planar (UV interleaved)
            for (int row = 0; row < uvHeight; row++) {
                int vStart = row * uvRowStride;
                vBuffer.position(vStart);
                // The last row of the V plane can be shorter than width, in which case the
                // sample-by-sample path is used.
                int avail = Math.min(width, vBuffer.remaining());

                if (avail == width) {
                    // Fast path: entire row available
                    vBuffer.get(nv21, position, width);
                    position += width;
                } else {
                    // Slow path: row shorter than the buffer width
                    for (int col = 0; col < uvWidth; col++) {
                        // U is read at the same offsets as V, so both planes must share row and
                        // pixel strides.
                        nv21[position++] = vBuffer.get(vStart + col * uvPixelStride);
                        nv21[position++] = uBuffer.get(vStart + col * uvPixelStride);
                    }
                }
            }
        } else if (uvPixelStride == 1) {
            // Planar (UV separate) - read each row into a buffer
            byte[] vRowData = new byte[uvWidth];
            byte[] uRowData = new byte[uvWidth];

            // Pixel stride 1: each chroma row is read separately from V and U and then
            // interleaved.
            for (int row = 0; row < uvHeight; row++) {
                int rowStart = row * uvRowStride;

                // Bulk read V row
                vBuffer.position(rowStart);
                vBuffer.get(vRowData, 0, Math.min(uvWidth, vBuffer.remaining()));

                // Bulk read U row
                uBuffer.position(rowStart);
                uBuffer.get(uRowData, 0, Math.min(uvWidth, uBuffer.remaining()));

                // Interleave V and U
                for (int col = 0; col < uvWidth; col++) {
                    nv21[position++] = vRowData[col];
                    nv21[position++] = uRowData[col];
                }
            }
        } else {
            // Fallback for other pixel strides
            for (int row = 0; row < uvHeight; row++) {
                // Any other pixel stride reads each sample individually at its computed offset.
                int vRowStart = row * uvRowStride;
                for (int col = 0; col < uvWidth; col++) {
                    nv21[position++] = vBuffer.get(vRowStart + col * uvPixelStride);
                    nv21[position++] = uBuffer.get(vRowStart + col * uvPixelStride);
                }
            }
        }

        return nv21;
    }

    /**
     * Rebuilds the tap and double-tap detector used in interactive AR modes; startScanning calls
     * this through ensureArActive.
     */
    private void startArMode() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            private int getRotationDegrees() {
                Display display = getDisplay();

                int rotation = display != null ? display.getRotation() : 0;

                return rotationToDegrees(rotation);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Single taps are ignored once the result limit has stopped acceptance.
                if (!acceptingResults) return false;

                float x = e.getX();
                float y = e.getY();
                if (detectedResults == null || detectedResults.length == 0) return false;


                // A result can be tapped only when its cache entry is visible in the latest
                // overlay.
                for (int i = 0; i < detectedResults.length; i++) {
                    Syledex.BKLocation location = detectedResults[i].location;
                    boolean isVisible = false;
                    for (BarcodeCacheEntry entry : cacheEntries) {
                        if (entry.textualData.equals(detectedResults[i].textualData)) {
                            isVisible = entry.isVisible;
                            break;
                        }
                    }

                    // The hit-test uses the decoded image size and the surface size stored in
                    // offsetX and offsetY.
                    if (isVisible && isPointInsideLocation(x, y, location, imageWidth, imageHeight, offsetX, offsetY)) {
                        String dataTap = detectedResults[i].textualData;

                        // InteractiveDisabled: the tap toggles membership in selectedTexts and
                        // arResults and keeps the thumbnail caches in step; the whole arResults
                        // list is dispatched afterwards.
                        if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {

                            if (selectedTexts.contains(dataTap)) {
                                selectedTexts.remove(dataTap);
                                recentBarcodeValues.remove(dataTap);
                                Iterator<Syledex.Result> iter2 = arResults.iterator();
                                while (iter2.hasNext()) {
                                    if (dataTap.equals(iter2.next().textualData)) {
                                        iter2.remove();
                                        break;
                                    }
                                }

                                // The thumbnail is removed from both caches so a deselected code
                                // is not delivered at session end.
                                if(config.arConfig.emitResultsAtSessionEndOnly){
                                    Bitmap old = thumbnailCache.remove(dataTap);
                                    if (old != null) bitmapCache.remove(old);
                                }

                            } else {
                                selectedTexts.add(dataTap);
                                playSuccessBeep();
                                arResults.add(detectedResults[i]);
                                // Equality check as in selectVisibleBarcodes: a limit of 0 or less
                                // never stops acceptance.
                                if (config.arConfig.resultLimit == selectedTexts.size()) {
                                    acceptingResults = false;
                                }

                                if(config.arConfig.emitResultsAtSessionEndOnly){
                                    if (!thumbnailCache.containsKey(dataTap)) {
                                        try {
                                            if (lastResultImage != null && lastResultImage.pixels != null && lastResultImage.pixels.length > 1) {
                                                Bitmap bmp = BarcodeRenderer.createThumbnail(lastResultImage);

                                                if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                                                    Syledex.BKLocation first;

                                                    if (detectedResults[i].getLocationFromExtras("picture") != null) {
                                                        first = detectedResults[i].getLocationFromExtras("picture");
                                                    } else if (detectedResults[i].getLocationFromExtras("main") != null) {
                                                        first = detectedResults[i].getLocationFromExtras("main");
                                                    } else {
                                                        first = detectedResults[i].location;
                                                    }

                                                    if (first != null) {
                                                        Syledex.BKPoint[] pts = first.points;
                                                        if (pts != null) {
                                                            Bitmap thumb = BarcodeRenderer.cropPolygon(bmp, pts, 10f, 0f, getRotationDegrees(), getContext());

                                                            if (thumb != null) {
                                                                thumbnailCache.put(dataTap, thumb);
                                                                bitmapCache.add(thumb);
                                                                recentBarcodeValues.add(dataTap);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception err) {
                                            Log.e("Gesture", "Failed to build thumbnail for: " + dataTap, err);
                                        }
                                    }

                                }

                            }
                            dispatchResults(arResults, lastResultImage);
                        } else if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                            if (cachedBarcodeKeys.contains(dataTap)) {
                                cachedBarcodeKeys.remove(dataTap);
                            } else {
                                cachedBarcodeKeys.add(dataTap);
                            }

                            if (selectedTexts.contains(dataTap)) {
                                selectedTexts.remove(dataTap);
                                pendingResults2.add(detectedResults[i]);
                                removeResultFromList(dataTap);
                                recentBarcodeValues.remove(dataTap);
                                Iterator<Syledex.Result> iter = arResults.iterator();
                                while (iter.hasNext()) {
                                    Syledex.Result r = iter.next();
                                    if (r.textualData.equals(dataTap)) {
                                        iter.remove();
                                        break;
                                    }
                                }
                                if(config.arConfig.emitResultsAtSessionEndOnly){
                                    Bitmap old = thumbnailCache.remove(dataTap);
                                    if (old != null) bitmapCache.remove(old);
                                }

                            } else {
                                selectedTexts.add(dataTap);
                                playSuccessBeep();
                                arResults.add(detectedResults[i]);
                                // Selection also adds to pendingResults, which
                                // dispatchLimitedResults counts against the limit.
                                pendingResults.add(detectedResults[i]);

                                if(config.arConfig.emitResultsAtSessionEndOnly) {
                                    if (!thumbnailCache.containsKey(dataTap)) {
                                        try {
                                            if (lastResultImage != null && lastResultImage.pixels != null && lastResultImage.pixels.length > 1) {
                                                Bitmap bmp = BarcodeRenderer.createThumbnail(lastResultImage);

                                                if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                                                    Syledex.BKLocation first;
                                                    if (detectedResults[i].getLocationFromExtras("picture") != null) {
                                                        first = detectedResults[i].getLocationFromExtras("picture");
                                                    } else if (detectedResults[i].getLocationFromExtras("main") != null) {
                                                        first = detectedResults[i].getLocationFromExtras("main");
                                                    } else {
                                                        first = detectedResults[i].location;
                                                    }

                                                    if (first != null) {
                                                        Syledex.BKPoint[] pts = first.points;
                                                        if (pts != null) {
                                                            Bitmap thumb = BarcodeRenderer.cropPolygon(bmp, pts, 10f, 0f, getRotationDegrees(), getContext());
                                                            if (thumb != null) {
                                                                thumbnailCache.put(dataTap, thumb);
                                                                bitmapCache.add(thumb);
                                                                recentBarcodeValues.add(dataTap);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception err) {
                                            Log.e("Gesture", "Failed to build thumbnail for: " + dataTap, err);
                                        }
                                    }
                                }
                            }
                            // dispatchLimitedResults receives the whole pending list every time
                            // and applies the limit itself.
                            dispatchLimitedResults(pendingResults, lastResultImage);
                        }
                        // Only the first result hit by the tap is handled.
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                // Close-on-result sessions consume double taps without acting.
                if (config.isCloseSessionOnResultEnabled()) {
                    return true;
                }

                // Freezing is blocked while results are being updated. The double tap is still consumed
                // either way.
                if (config.arConfig.doubleTapToFreezeEnabled && !resultsUpdated) {
                    boolean tappedOnBarcode = false;
                    for (int i = 0; i < detectedResults.length; i++) {
                        Syledex.BKLocation loc = detectedResults[i].location;
                        boolean isVisible = false;
                        for (BarcodeCacheEntry entry : cacheEntries) {
                            if (entry.textualData.equals(detectedResults[i].textualData)) {
                                isVisible = entry.isVisible;
                                break;
                            }
                        }

                        if (isVisible && isPointInsideLocation(x, y, loc, imageWidth, imageHeight, offsetX, offsetY)) {
                            tappedOnBarcode = true;
                            break;
                        }
                    }

                    // Double tap outside any visible barcode freezes the current frame
                    if (!tappedOnBarcode) {
                        // Same teardown as freezeScanning except that scanningFrozen is not set,
                        // so showFrozenFrame takes a new snapshot and later double taps can freeze
                        // again.
                        arDecodeCallback.pause();
                        stopOverlayLoop();

                        decodeLog = new ArrayList<>();

                        decodingPaused = false;

                        SyledexView.this.invalidateStats();
                        isResultPending = false;

                        if (isPreviewActive() || cameraSessionActive) {
                            state = SyledexState.PREVIEW_ACTIVE;
                            cameraStartPending = false;
                            overlayManager.removeLocationOverlay();
                            overlayManager.removeROIOverlay();
                            stopPreview();
                            cameraManager.closeCamera();
                            cameraSessionActive = false;
                        }

                        showFrozenFrame();

                        frozenFrameShown = true;
                    }

                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Tap handling on a frozen frame: hit-tests visibleEntries using the snapshot image size, so
     * currentImage3 must be set.
     */
    void notifyLocationTapped(float x, float y) {
        if (visibleEntries == null || cacheEntries == null) return;

       for (BarcodeCacheEntry entry : visibleEntries) {
            if (entry.currentLocation != null &&
                    isPointInsideLocation(x, y, entry.currentLocation, currentImage3.width, currentImage3.height, offsetX, offsetY)) {

                String tapped = entry.textualData;

                if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                    if (cachedBarcodeKeys.contains(tapped)) {
                        cachedBarcodeKeys.remove(tapped);
                    } else {
                        cachedBarcodeKeys.add(tapped);
                    }
                    // Looks up the real result for the tapped text in the latest batch; if the
                    // code is no longer there, a result holding only its text is made.
                    Syledex.Result fakeResult = null;
                    for (Syledex.Result r : detectedResults) {
                        if (r.textualData.equals(tapped)) {
                            fakeResult = r;
                            break;
                        }
                    }

                    if (fakeResult == null) {
                        fakeResult = new Syledex.Result();
                        fakeResult.textualData = tapped;
                    }

                    if (selectedTexts.contains(tapped)) {
                        selectedTexts.remove(tapped);
                        recentBarcodeValues.remove(tapped);
                        pendingResults2.add(fakeResult);
                        removeResultFromList(tapped);

                        // The thumbnail is removed from both caches so it is not delivered at
                        // session end.
                        if(config.arConfig.emitResultsAtSessionEndOnly){
                            Bitmap old = thumbnailCache.remove(entry.textualData);
                            if (old != null) bitmapCache.remove(old);
                        }

                        Iterator<Syledex.Result> iter3 = arResults.iterator();
                        while (iter3.hasNext()) {
                            if (iter3.next().textualData.equals(tapped)) {
                                iter3.remove(); break;
                            }
                        }
                    } else {
                        selectedTexts.add(tapped);
                        playSuccessBeep();
                        arResults.add(fakeResult);
                        pendingResults.add(fakeResult);

                        if (config.arConfig.emitResultsAtSessionEndOnly) {
                            if (!thumbnailCache.containsKey(entry.textualData)) {
                                try {
                                    if (lastResultImage != null && lastResultImage.pixels != null && lastResultImage.pixels.length > 1) {
                                        Bitmap bmp = BarcodeRenderer.createThumbnail(lastResultImage);

                                        if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                                            Syledex.BKLocation first = null;
                                            for (Syledex.Result r : detectedResults) {
                                                if (r.textualData.equals(entry.textualData)) {
                                                    if (r.getLocationFromExtras("picture") != null) {
                                                        first = r.getLocationFromExtras("picture");
                                                    } else if (r.getLocationFromExtras("main") != null) {
                                                        first = r.getLocationFromExtras("main");
                                                    } else {
                                                        first = r.location;
                                                    }
                                                    break;
                                                }
                                            }

                                            if (first != null) {
                                                Syledex.BKPoint[] pts = first.points;
                                                if (pts != null) {
                                                    Bitmap thumb = BarcodeRenderer.cropPolygon(bmp, pts, 10f, 0f, getDisplayRotationDegrees(), getContext());
                                                    if (thumb != null) {
                                                        thumbnailCache.put(entry.textualData, thumb);
                                                        bitmapCache.add(thumb);
                                                        recentBarcodeValues.add(entry.textualData);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception err) {
                                    Log.e("Gesture", "Failed to build thumbnail for: " + entry.textualData, err);
                                }
                            }
                        }
                    }

                     dispatchLimitedResults(pendingResults, lastResultImage);
                     return;
                } else if(config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {
                    // Toggle selection
                    for (BarcodeCacheEntry e : cacheEntries) {
                        if (e.textualData.equals(entry.textualData)) {
                            e.isSelected = !e.isSelected;
                            break;
                        }
                    }

                    // Update selectedTexts
                    if (!selectedTexts.contains(entry.textualData)) {
                        selectedTexts.add(entry.textualData);
                        playSuccessBeep();

                        if (config.arConfig.emitResultsAtSessionEndOnly) {
                            if (!thumbnailCache.containsKey(entry.textualData)) {
                                try {
                                    if (lastResultImage != null && lastResultImage.pixels != null && lastResultImage.pixels.length > 1) {
                                        Bitmap bmp = BarcodeRenderer.createThumbnail(lastResultImage);

                                        if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                                            Syledex.BKLocation first = null;
                                            for (Syledex.Result r : detectedResults) {
                                                if (r.textualData.equals(entry.textualData)) {
                                                    if (r.getLocationFromExtras("picture") != null) {
                                                        first = r.getLocationFromExtras("picture");
                                                    } else if (r.getLocationFromExtras("main") != null) {
                                                        first = r.getLocationFromExtras("main");
                                                    } else {
                                                        first = r.location;
                                                    }
                                                    break;
                                                }
                                            }

                                            if (first != null) {
                                                Syledex.BKPoint[] pts = first.points;
                                                if (pts != null) {
                                                    Bitmap thumb = BarcodeRenderer.cropPolygon(bmp, pts, 10f, 0f, getDisplayRotationDegrees(), getContext());
                                                    if (thumb != null) {
                                                        thumbnailCache.put(entry.textualData, thumb);
                                                        bitmapCache.add(thumb);
                                                        recentBarcodeValues.add(entry.textualData);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception err) {
                                    Log.e("Gesture", "Failed to build thumbnail for: " + entry.textualData, err);
                                }
                            }
                        }
                    } else {
                        selectedTexts.remove(entry.textualData);
                        recentBarcodeValues.remove(tapped);

                        if(config.arConfig.emitResultsAtSessionEndOnly){
                            Bitmap old = thumbnailCache.remove(entry.textualData);
                            if (old != null) bitmapCache.remove(old);
                        }
                    }

                    // arResults is rebuilt from trackedBatch in first-seen order with every
                    // selected text, taking each location from the latest batch when the code is
                    // still in it.
                    arResults.clear();
                    for (Syledex.Result r : trackedBatch) {
                        if (selectedTexts.contains(r.textualData)) {
                            for (Syledex.Result res : detectedResults) {
                                if (res.textualData.equals(r.textualData)) {
                                    r.location = res.location;
                                    break;
                                }
                            }
                            arResults.add(r);
                        }
                    }

                     dispatchResults(arResults, lastResultImage);
                     return;
                }
            }
        }
    }

    /**
     * Renders the AR overlay into a bitmap and shows it as a full-size image above the preview.
     * When scanningFrozen is false it first snapshots the current frame, geometry and visible
     * entries. When it is true it redraws from the last snapshot.
     */
    private void showFrozenFrame() {
        Display display = getDisplay();
        int currentRotation = 0;

        if (display != null) {
            currentRotation = display.getRotation();
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The new render uses the default display's rotation, while the view's display rotation is
        // what gets saved as frozenRotation.
        int rotation = wm.getDefaultDisplay().getRotation();

        long currentTime = System.currentTimeMillis();

        // These fields are saved so a later call with scanningFrozen set
        // can redraw the same frame with the same geometry.
        if (!scanningFrozen) {

            frozenFrameHeight = frameHeight;

            frozenFrameWidth = frameWidth;

            currentImage3 = currentImage2;
            lastMeasuredHeight = offsetY;
            lastMeasuredWidth = offsetX;

            viewWidth = getWidth();
            viewHeight = getHeight();
            frozenRotation = currentRotation;

            // Deep copy of the cache entries that are still within the disappearance delay
            visibleEntries = new ArrayList<>();
            for (BarcodeCacheEntry entry : cacheEntries) {
                BarcodeCacheEntry copy = new BarcodeCacheEntry();
                copy.textualData  = entry.textualData;
                copy.isSelected   = entry.isSelected;
                copy.isVisible    = entry.isVisible;
                copy.barcodeType  = entry.barcodeType;
                copy.lastDetectedTime = entry.lastDetectedTime;
                copy.progress     = entry.progress;
                if (entry.currentLocation != null) {
                    copy.currentLocation = new Syledex.BKLocation();
                    copy.currentLocation.points =
                            new Syledex.BKPoint[entry.currentLocation.points.length];
                    for (int i = 0; i < entry.currentLocation.points.length; i++) {
                        Syledex.BKPoint p = entry.currentLocation.points[i];
                        copy.currentLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
                    }
                }
                if (entry.targetLocation != null) {
                    copy.targetLocation = new Syledex.BKLocation();
                    copy.targetLocation.points =
                            new Syledex.BKPoint[entry.targetLocation.points.length];
                    for (int i = 0; i < entry.targetLocation.points.length; i++) {
                        Syledex.BKPoint p = entry.targetLocation.points[i];
                        copy.targetLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
                    }
                }
                // E.g. with a delay of 1000 ms, an entry last seen 800 ms ago is kept and one seen
                // 1200 ms ago is dropped.
                if (currentTime - entry.lastDetectedTime
                        <= config.arConfig.resultDisappearanceDelayMs) {
                    visibleEntries.add(copy);
                }
            }

             debugBitmap = BarcodeRenderer
                            .renderArOverlay(
                                    resultHistory,
                                    currentImage2,
                                    visibleEntries,
                                    rotation,
                                    frameWidth,
                                    frameHeight,
                                    config.arConfig.nonSelectedLocationLineColor,
                                    config.arConfig.nonSelectedLocationLineWidth,
                                    config.arConfig.selectedLocationColor,
                                    config.arConfig.headerTextColorSelected,
                                    config.arConfig.headerTextColorNonSelected,
                                    config.arConfig.headerShowMode,
                                    config.arConfig.selectedLocationLineWidth,
                                    config.arConfig.headerHeight,
                                    config.arConfig.headerMinTextHeight,
                                    config.arConfig.headerMaxTextHeight,
                                    config.arConfig.headerVerticalTextMargin,
                                    config.arConfig.headerHorizontalTextMargin,
                                    config.arConfig.locationType,
                                    getWidth(),
                                    getHeight(),
                                    previewContainer.getSurfaceView().getMeasuredWidth(),
                                    previewContainer.getSurfaceView().getMeasuredHeight(),
                                    config.arConfig.headerTextFormat,
                                    config.getSyledexResolution()
                            );
        } else {
             arBitmap = BarcodeRenderer
                            .renderArOverlay(
                                    resultHistory,
                                    currentImage3,
                                    visibleEntries,
                                    frozenRotation,
                                    frozenFrameWidth,
                                    frozenFrameHeight,
                                    config.arConfig.nonSelectedLocationLineColor,
                                    config.arConfig.nonSelectedLocationLineWidth,
                                    config.arConfig.selectedLocationColor,
                                    config.arConfig.headerTextColorSelected,
                                    config.arConfig.headerTextColorNonSelected,
                                    config.arConfig.headerShowMode,
                                    config.arConfig.selectedLocationLineWidth,
                                    config.arConfig.headerHeight,
                                    config.arConfig.headerMinTextHeight,
                                    config.arConfig.headerMaxTextHeight,
                                    config.arConfig.headerVerticalTextMargin,
                                    config.arConfig.headerHorizontalTextMargin,
                                    config.arConfig.locationType,
                                    viewWidth,
                                    viewHeight,
                                    lastMeasuredWidth,
                                    lastMeasuredHeight,
                                    config.arConfig.headerTextFormat,
                                    config.getSyledexResolution()
                            );
        }

        // Only the snapshot branch writes debugBitmap. In the scanningFrozen path the frame is
        // therefore shown only if a snapshot render happened earlier.
        if (debugBitmap != null) {
            // A new view is created on every call and replaces the one shown before, so
            // hideFrozenFrame always finds the frame that is on screen.
            hideFrozenFrame();
            frozenFrameView = new ImageView(getContext());
            frozenFrameView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Sized from viewWidth and viewHeight; when redrawing the saved snapshot these come
            // from the earlier snapshot.
            frozenFrameView.setLayoutParams(new LayoutParams(viewWidth, viewHeight));
            // Z 99 keeps the frozen image above the preview, and buttons brought forward get Z 100
            // to stay above it.
            frozenFrameView.setZ(99f);

            if(!scanningFrozen){
                frozenFrameView.setImageBitmap(debugBitmap);
            } else {
                frozenFrameView.setImageBitmap(arBitmap);
            }

            if (frozenFrameView.getParent() == null) {
                addView(frozenFrameView);
            }

            frozenFrameView.bringToFront();

            // Clickable and focusable so touches stop at the frozen image and reach its listener.
            frozenFrameView.setClickable(true);
            frozenFrameView.setFocusable(true);

            if (flashButton != null && flashAutoRestore) {
                flashButton.setZ(100f);
                flashButton.setVisibility(VISIBLE);
                flashButton.bringToFront();
            }

            if (zoomButton != null && showZoomButton) {
                zoomButton.setZ(100f);
                zoomButton.setVisibility(VISIBLE);
                zoomButton.bringToFront();
            }

            if (closeButton != null && closeAutoHide) {
                closeButton.setZ(100f);
                closeButton.setVisibility(VISIBLE);
                closeButton.bringToFront();
            }

            // Taps on the frozen image go to SyledexViewTouchListener.
            frozenFrameView.setOnTouchListener(new SyledexViewTouchListener(this));

        } else {
            Log.e("FrozenImage", "\u274c Frozen frame is null.");
        }
    }

    private void hideFrozenFrame() {
        // Only an attached view is removed; resetting firstFrame lets the next frozen frame be
        // brightened again.
        if (frozenFrameView != null && frozenFrameView.getParent() != null) {
            removeView(frozenFrameView);
            firstFrame = false;
        }
    }

    private void ensureArActive() {
        // Gestures are built only for the two interactive AR modes.
        if (config.arConfig.getARMode() != SyledexARMode.OFF && config.arConfig.getARMode() != SyledexARMode.NonInteractive)
            startArMode();
    }

    private void recordResults(Syledex.Result[] newArray) {
        if (newArray == null || newArray.length == 0) {
            return;
        }

        // Maps each known text to the batch that holds it; if a text were in several batches the
        // last one would win.
        Map<String, Integer> textualToIndex = new HashMap<>();
        for (int i = 0; i < resultHistory.size(); i++) {
            Syledex.Result[] batch = resultHistory.get(i);
            for (Syledex.Result existing : batch) {
                if (existing.textualData != null) {
                    textualToIndex.put(existing.textualData, i);
                }
            }
        }

        List<Syledex.Result> notFound = new ArrayList<>();
        for (Syledex.Result newRes : newArray) {
            // A known text gets the new location written into the stored result object; unseen
            // texts are collected.
            if (newRes.textualData != null && textualToIndex.containsKey(newRes.textualData)) {
                int oldIndex = textualToIndex.get(newRes.textualData);
                Syledex.Result[] oldArray = resultHistory.get(oldIndex);

                for (int i = 0; i < oldArray.length; i++) {
                    if (newRes.textualData.equals(oldArray[i].textualData)) {
                        oldArray[i].location = newRes.location;
                        break;
                    }
                }
            } else {
                notFound.add(newRes);
            }
        }

        // E.g. history [[A, B]] and new [B, C]: B's location is updated in place and [C] is
        // appended as a new batch.
        if (!notFound.isEmpty()) {
            Syledex.Result[] merged = notFound.toArray(new Syledex.Result[0]);
            resultHistory.add(merged);
        }
    }

    /**
     * Returns the results whose text is in neither pendingResults nor pendingResults2, selecting
     * and beeping for each. Two results with the same text in one batch both pass, since
     * pendingResults is updated only by the caller.
     */
    private List<Syledex.Result> filterNewResults(Syledex.Result[] rawResults) {
        List<Syledex.Result> out = new ArrayList<>();
        for (Syledex.Result r : rawResults) {
            boolean inPending = false;
            for (Syledex.Result r2 : pendingResults) {
                if (r2.textualData.equals(r.textualData)) {
                    inPending = true;
                    break;
                }
            }
            if (!inPending) {
                boolean inPending2 = false;
                for (Syledex.Result r2 : pendingResults2) {
                    if (r2.textualData.equals(r.textualData)) {
                        inPending2 = true;
                        break;
                    }
                }
                if (!inPending2) {
                    out.add(r);
                    selectedTexts.add(r.textualData);
                    playSuccessBeep();
                }
            }
        }
        return out;
    }

    private void handleNewResults(Syledex.Result[] rawResults, Syledex.BKImage frame) {
        // filter out existing/duplicates
        List<Syledex.Result> fresh = filterNewResults(rawResults);

        // update pendingResults with "new" items
        pendingResults.addAll(fresh);

        // build small thumbnails
        if (config.arConfig.emitResultsAtSessionEndOnly) {
            buildThumbnails(fresh, frame);
        }
        // dispatch results while the limit has not been reached
        if (!fresh.isEmpty() && !limitReached) {
            // pendingResults grows across ticks; dispatchLimitedResults applies the limit and sets
            // limitReached once it is met.
            dispatchLimitedResults(pendingResults, frame);
        }
    }

    /**
     * Crops a thumbnail for each new result whose text is among the first resultLimit pending
     * results, or any pending result when the limit is below 1, skipping texts that already have
     * one.
     */
    private void buildThumbnails(List<Syledex.Result> newItems, Syledex.BKImage frame) {
        if (config == null || config.arConfig == null) {
            return;
        }

        final int limit = config.arConfig.resultLimit;

        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        if (frame == null || frame.pixels == null || frame.pixels.length <= 1) {
            return;
        }

        Bitmap fullBmp = BarcodeRenderer.createThumbnail(frame);
        if (fullBmp == null || fullBmp.getWidth() <= 0 || fullBmp.getHeight() <= 0) {
            return;
        }

        final float marginPx = 10;
        final float offsetPx = 0;

        Set<String> allowedTypes = new HashSet<>();
        if (pendingResults != null) {
            // A limit below 1 allows every pending text.
            if (limit < 1) {
                for (Syledex.Result r : pendingResults) {
                    if (r != null && r.textualData != null) {
                        allowedTypes.add(r.textualData);
                    }
                }
            } else {
                int count = Math.min(limit, pendingResults.size());
                for (int i = 0; i < count; i++) {
                    Syledex.Result r = pendingResults.get(i);
                    if (r != null && r.textualData != null) {
                        allowedTypes.add(r.textualData);
                    }
                }
            }
        }

        for (Syledex.Result res : newItems) {
            if (res == null || res.textualData == null) {
                continue;
            }
            final String key = res.textualData;
            if (!allowedTypes.contains(key)) {
                continue;
            }
            if (thumbnailCache.containsKey(key)) {
                continue;
            }

            Syledex.BKLocation loc;
            if (res.getLocationFromExtras("picture") != null) {
                loc = res.getLocationFromExtras("picture");
            } else if (res.getLocationFromExtras("main") != null) {
                loc = res.getLocationFromExtras("main");
            } else {
                loc = res.location;
            }

            if (loc == null || loc.points == null) {
                continue;
            }

            try {
                Bitmap thumb = BarcodeRenderer.cropPolygon(fullBmp, loc.points, marginPx, offsetPx,
                        getDisplayRotationDegrees(), getContext());
                if (thumb != null) {
                    thumbnailCache.put(key, thumb);
                    bitmapCache.add(thumb);
                }
            } catch (Exception ex) {
                Log.e("SyledexView", "Thumb build failed for: " + key, ex);
            }
        }
    }

    /**
     * Handles a batch in non-AR or close-on-result mode: updates cacheEntries, collects locations
     * including extras, and either draws them with an animation that emits on start or emits at
     * once.
     */
    private void processDetectedResults(Syledex.Result[] results, Syledex.BKImage image) {
        // Without config the session is stopped and the results emitted with no locations.
        if (config == null) {
            stopScanning();
            emitResults(results, null, image);
            return;
        }

        for (Syledex.Result r : results) {
            boolean found = false;
            for (BarcodeCacheEntry c : cacheEntries) {
                if (c.textualData.equals(r.textualData)) {
                    c.lastDetectedTime = System.currentTimeMillis();
                    c.currentLocation = r.location;
                    c.targetLocation = r.location;
                    found = true;
                    break;
                }
            }
            if (!found) {
                BarcodeCacheEntry e = new BarcodeCacheEntry();
                e.textualData = r.textualData;
                e.currentLocation = r.location;
                e.barcodeType = r.barcodeTypeName;
                e.targetLocation = r.location;
                e.lastDetectedTime = System.currentTimeMillis();
                e.isSelected = false;
                e.isVisible = true;
                cacheEntries.add(e);
            }
        }
        // Selection flags always mirror selectedTexts after this call.
        for (BarcodeCacheEntry entry : cacheEntries) {
            if (selectedTexts.contains(entry.textualData)) {
                entry.isSelected = true;
            } else {
                entry.isSelected = false;
            }
        }

        // Locations are needed when drawn in the preview, or drawn into an image result for a
        // callback that is still reachable.
        boolean hasLocations = (config.isLocationInPreviewEnabled() ||
                (resultCallbackRef.get() != null
                        && config.isImageResultEnabled()
                        && config.isLocationInImageResultEnabled()));
        Syledex.BKLocation[] locations = hasLocations
                ? BarcodeRenderer.getLocations(results)
                : null;
        List<Syledex.BKLocation> cls = new ArrayList<>();
        if (locations != null) cls.addAll(Arrays.asList(locations));
        // Extras are collected for every result, then the first result's own location is added
        // once more, so it can appear twice when locations were requested.
        String[] auxKeys = new String[]{"signature","picture","document","main"};
        for (String key : auxKeys) {
            for (Syledex.Result r : results) {
                Syledex.BKLocation aux = r.getLocationFromExtras(key);
                if (aux != null) cls.add(aux);
            }
        }
        // results[0] needs a non-empty batch.
        Syledex.BKLocation main = results[0].location;
        if (main != null) cls.add(main);

        Syledex.BKLocation[] allLocations = cls.toArray(new Syledex.BKLocation[0]);

        AnimationAdapter listener = null;
        // With close-on-result, decoding is paused and results emitted when the location animation
        // starts.
        if (config.isCloseSessionOnResultEnabled()) {
            listener = new AnimationAdapter() {
                @Override
                public void onAnimationStart(Animation a) {
                    pauseScanning();
                    emitResults(results, allLocations, image);
                }
            };
        }

        // Nothing to draw: continuous mode filters duplicates and emits, close-on-result pauses
        // and emits at once.
        if (!config.isLocationInPreviewEnabled()
                || locations == null
                || locations.length <= 0
                || image == null
        ) {
            // nothing visual to draw
            if (!config.isCloseSessionOnResultEnabled())
                processNewResults(results, allLocations, image, allLocations, listener);
            else {
                pauseScanning();
                emitResults(results, allLocations, image);
            }
        } else {
            // We have locations to visualize
            int viewW = previewContainer.getSurfaceView().getMeasuredWidth();
            int viewH = previewContainer.getSurfaceView().getMeasuredHeight();
            // In continuous mode locations are drawn here only when duplicates are shown;
            // otherwise processNewResults draws them for unseen results only.
            if (config.getShowDuplicatesLocations() || config.isCloseSessionOnResultEnabled())
                overlayManager.drawResultsLocations(
                        image.width,
                        image.height,
                        viewW,
                        viewH,
                        allLocations,
                        config.getLocationLineColor(),
                        config.getLocationLineWidth(),
                        listener
                );
            // Either close now or keep scanning
            if (!config.isCloseSessionOnResultEnabled()) {
                processNewResults(results, allLocations, image, allLocations, listener);
            }
        }
    }

    /**
     * InteractiveDisabled drawing: every entry starts invisible, entries matching this batch
     * become visible with updated locations, new texts get entries, and selection follows
     * selectedTexts.
     */
    private void updateArOverlay(Syledex.Result[] latestResults, Syledex.BKImage image) {
        long now = System.currentTimeMillis();

        for (BarcodeCacheEntry c : cacheEntries) {
            c.isVisible = false;
            c.positionsChanged = false;
        }

        for (Syledex.Result r : latestResults) {
            boolean found = false;
            for (BarcodeCacheEntry c : cacheEntries) {
                if (c.textualData.equals(r.textualData)) {
                    c.isVisible = true;
                    // Movement is detected by comparing only the first two corners, so each
                    // location needs at least two points.
                    if (!c.currentLocation.points[0].equals(r.location.points[0]) ||
                            !c.currentLocation.points[1].equals(r.location.points[1])) {
                        c.positionsChanged = true;
                    }
                    c.lastDetectedTime = now;
                    c.currentLocation = r.location;
                    c.targetLocation = r.location;
                    found = true;
                    break;
                }
            }
            if (!found) {
                BarcodeCacheEntry e = new BarcodeCacheEntry();
                e.textualData = r.textualData;
                e.currentLocation = r.location;
                e.targetLocation = r.location;
                e.lastDetectedTime = now;
                e.isSelected = false;
                e.barcodeType = r.barcodeTypeName;
                e.isVisible = true;
                e.shouldAnimate = true;
                e.positionsChanged = true;
                cacheEntries.add(e);
            }
        }

        List<Syledex.Result> selected = new ArrayList<>();
        for (BarcodeCacheEntry entry : cacheEntries) {
            if (selectedTexts.contains(entry.textualData)) {
                entry.isSelected = true;
                for (Syledex.Result r : latestResults) {
                    if (r.textualData.equals(entry.textualData)) {
                        selected.add(r);
                        break;
                    }
                }
            } else {
                entry.isSelected = false;
            }
        }

        // image must be non-null; the overlay loop passes lastLocationImage.
        overlayManager.drawResultsLocationsAR(image.width,
                image.height,
                offsetX,
                offsetY,
                cacheEntries,
                latestResults,
                config.arConfig.nonSelectedLocationLineColor,
                config.arConfig.nonSelectedLocationLineWidth,
                null,
                config.arConfig.resultDisappearanceDelayMs,
                config.arConfig.selectedLocationColor,
                config.arConfig.headerTextColorSelected,
                config.arConfig.headerTextColorNonSelected,
                config.arConfig.headerShowMode,
                config.arConfig.selectedLocationLineWidth,
                config.arConfig.headerHeight,
                config.arConfig.headerMinTextHeight,
                config.arConfig.headerMaxTextHeight,
                config.arConfig.headerVerticalTextMargin,
                config.arConfig.headerHorizontalTextMargin,
                config.arConfig.locationType,
                config.arConfig.locationTransitionSpeed,
                config.arConfig.overlayRefresh,
                config.arConfig.headerTextFormat
        );
    }

    /**
     * Same update as updateArOverlay for modes without a limit, except that new entries start out
     * selected before selectedTexts is applied.
     */
    private void updateResultsOverlay(Syledex.Result[] results, Syledex.BKImage sourceImage) {
        long currentTime = System.currentTimeMillis() ;
        for (BarcodeCacheEntry entry : cacheEntries) {
            entry.isVisible = false;
            entry.positionsChanged = false;
        }

        for (Syledex.Result result : results) {
            boolean found = false;
            for (BarcodeCacheEntry entry : cacheEntries) {
                if (entry.textualData.equals(result.textualData)) {
                    entry.isVisible = true;

                    if (!entry.currentLocation.points[0].equals(result.location.points[0]) || !entry.currentLocation.points[1].equals(result.location.points[1])) {
                        entry.positionsChanged = true;
                    }

                    entry.lastDetectedTime = currentTime;
                    entry.currentLocation = result.location;
                    entry.targetLocation = result.location;
                    found = true;
                    break;
                }
            }

            if (!found) {
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData = result.textualData;
                newEntry.currentLocation = result.location;
                newEntry.targetLocation = result.location;
                newEntry.lastDetectedTime = currentTime;
                newEntry.isSelected = true;
                newEntry.barcodeType = result.barcodeTypeName;
                newEntry.isVisible = true;
                newEntry.shouldAnimate = true;
                newEntry.positionsChanged = true;
                cacheEntries.add(newEntry);
            }
        }

        List<Syledex.Result> curretResults = new ArrayList<>();
        for (BarcodeCacheEntry e : cacheEntries) {
            if (selectedTexts.contains(e.textualData)) {
                e.isSelected = true;
                for (Syledex.Result r : results) {
                    if (r.textualData.equals(e.textualData)) {
                        curretResults.add(r);
                        break;
                    }
                }
            } else {
                e.isSelected = false;
            }
        }

        overlayManager.drawResultsLocationsAR(sourceImage.width, sourceImage.height, offsetX, offsetY, cacheEntries, results, config.arConfig.nonSelectedLocationLineColor, config.arConfig.nonSelectedLocationLineWidth, null, config.arConfig.resultDisappearanceDelayMs, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, config.arConfig.locationTransitionSpeed, config.arConfig.overlayRefresh, config.arConfig.headerTextFormat);
    }

    private void updateLimitedResults(Syledex.Result[] results, Syledex.BKImage sourceImage) {
        // If no limit configuration, fall back to normal overlay-only update
        if (config == null || config.arConfig == null || config.arConfig.resultLimit < 1) {
            updateResultsOverlay(results, sourceImage);
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Past the guard above the limit is at least 1; the max only keeps it from going negative.
        int limit = Math.max(0, config.arConfig.resultLimit);
        long disappearanceDelay = Math.max(0, config.arConfig.resultDisappearanceDelayMs);

        // 1) Update cacheEntries: mark visible, detect positionsChanged and update/create entries
        for (BarcodeCacheEntry entry : cacheEntries) {
            entry.isVisible = false;
            entry.positionsChanged = false;
            entry.isSelected = false;
        }

        if (results != null) {
            for (Syledex.Result result : results) {
                boolean matched = false;
                for (BarcodeCacheEntry entry : cacheEntries) {
                    if (entry.textualData != null && entry.textualData.equals(result.textualData)) {
                        entry.isVisible = true;

                        // Missing or short locations count as moved so the entry is redrawn.
                        if (entry.currentLocation == null || entry.currentLocation.points == null || result.location == null || result.location.points == null || entry.currentLocation.points.length < 2 || result.location.points.length < 2) {
                            // If locations are missing or invalid, assume position changed to trigger UI redraw
                            entry.positionsChanged = true;
                        } else {
                            if (!entry.currentLocation.points[0].equals(result.location.points[0]) || !entry.currentLocation.points[1].equals(result.location.points[1])) {
                                entry.positionsChanged = true;
                            }
                        }

                        entry.lastDetectedTime = currentTime;
                        entry.currentLocation = result.location;
                        entry.targetLocation = result.location;
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                    newEntry.textualData = result.textualData;
                    newEntry.currentLocation = result.location;
                    newEntry.targetLocation = result.location;
                    newEntry.lastDetectedTime = currentTime;
                    newEntry.barcodeType = result.barcodeTypeName;
                    newEntry.isVisible = true;
                    newEntry.shouldAnimate = true;
                    newEntry.positionsChanged = true;
                    cacheEntries.add(newEntry);
                }
            }
        }

        // 2) Limit logic
        // Keys of the leading pending results, up to the limit
        Set<String> pendingKeys = new HashSet<>();
        if (pendingResults != null) {
            for (int i = 0; i < Math.min(limit, pendingResults.size()); i++) {
                Syledex.Result p = pendingResults.get(i);
                if (p != null && p.textualData != null) pendingKeys.add(p.textualData);
            }
        }

        Set<String> keysToAdd = new HashSet<>();
        Set<String> allowedKeys = new HashSet<>();

        // Update flags
        for (BarcodeCacheEntry e : cacheEntries) {
            // An entry counts as visible if seen in this batch or within the disappearance delay;
            // e.g. with 500 ms, one seen 300 ms ago still counts.
            boolean visible = e.isVisible || (currentTime - e.lastDetectedTime <= disappearanceDelay);

            // Selected only if among the first limit pending texts, still visible, and not toggled
            // into cachedBarcodeKeys.
            if (e.textualData != null && pendingKeys.contains(e.textualData) && visible && !cachedBarcodeKeys.contains(e.textualData)) {
                e.isSelected = true;
                keysToAdd.add(e.textualData);
            } else {
                e.isSelected = false;
            }

            if (e.textualData != null && cachedBarcodeKeys.contains(e.textualData) && visible) {
                allowedKeys.add(e.textualData);
            }
        }

        // Filter cacheEntries:
        // allowed (cached+visible) first, then keysToAdd (selected)
        List<BarcodeCacheEntry> filteredEntries = new ArrayList<>();

        // 1) cached+visible entries (keep them visible across frames)
        for (BarcodeCacheEntry e : cacheEntries) {
            if (e.textualData != null && allowedKeys.contains(e.textualData)) {
                filteredEntries.add(e);
            }
        }

        // 2) selected entries
        for (BarcodeCacheEntry e : cacheEntries) {
            if (e.textualData != null && keysToAdd.contains(e.textualData)) {
                filteredEntries.add(e);
            }
        }


        // Filter rawResults to match filteredEntries
        List<Syledex.Result> filteredResults = new ArrayList<>();

        // 1) first: those that are cached+visible
        if (results != null) {
            for (Syledex.Result r : results) {
                if (r != null && r.textualData != null && allowedKeys.contains(r.textualData)) {
                    filteredResults.add(r);
                }
            }

            // 2) then: selected ones in this frame
            for (Syledex.Result r : results) {
                if (r != null && r.textualData != null && keysToAdd.contains(r.textualData)) {
                    filteredResults.add(r);
                }
            }
        }

        Syledex.Result[] filteredResultsArray = filteredResults.toArray(new Syledex.Result[0]);
        // Only cached-visible and selected entries are drawn; the rest of cacheEntries are left
        // out of this frame's overlay.
        overlayManager.drawResultsLocationsAR(sourceImage.width, sourceImage.height, offsetX, offsetY, filteredEntries, filteredResultsArray, config.arConfig.nonSelectedLocationLineColor,  config.arConfig.nonSelectedLocationLineWidth, null, config.arConfig.resultDisappearanceDelayMs, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, config.arConfig.locationTransitionSpeed, config.arConfig.overlayRefresh, config.arConfig.headerTextFormat);
    }

    /**
     * Builds the location list and emits through processAllResults, applying the AR limit; at the
     * limit the session is either reset and unfrozen or ended.
     */
    private void dispatchResults(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = BarcodeRenderer.getLocations(results);
        } else {
            locations = null;
        }
        List<Syledex.BKLocation> allLocations = new ArrayList<>();
        if (locations != null) {
            allLocations.addAll(Arrays.asList(locations));
        }
        // Extras are added only for the first result.
        if (!resultList.isEmpty()) {
            Syledex.Result firstResult = resultList.get(0);
            String[] extrasKeys = {"signature", "picture", "document", "main"};
            for (String key : extrasKeys) {
                Syledex.BKLocation locationFromExtras = firstResult.getLocationFromExtras(key);
                if (locationFromExtras != null) {
                    allLocations.add(locationFromExtras);
                }
            }
            if (firstResult.location != null) {
                allLocations.add(firstResult.location);
            }
        }
        Syledex.BKLocation[] allLocationsArray = allLocations.toArray(new Syledex.BKLocation[0]);
        // No limit and not end-only: every call emits all results.
        if (!config.arConfig.emitResultsAtSessionEndOnly && config.arConfig.resultLimit < 1) {
            processAllResults(results, allLocationsArray, image, null, null);
        } else {
            SyledexArConfig arConfig = config.arConfig;
            int resultLimit = arConfig.resultLimit;
            if (arConfig.emitResultsAtSessionEndOnly) {
                // End-only: nothing is emitted until the count reaches the limit, then only the
                // first resultLimit results with the last collected location.
                if (results.length >= resultLimit && resultLimit > 0) {
                    Syledex.Result[] limitedResults = Arrays.copyOfRange(results, 0, resultLimit);
                    Syledex.BKLocation[] lastLocation = null;
                    if (allLocationsArray.length > 0) {
                        lastLocation = new Syledex.BKLocation[]{allLocationsArray[allLocationsArray.length - 1]};
                    }
                    // With continueScanningOnLimit the state is cleared 250 ms later, after this
                    // call has emitted, and scanning resumes if a frame was frozen.
                    if (config.arConfig.continueScanningOnLimit) {
                        scheduleSessionReset(250L);
                        unfreezeScanning();
                    } else {
                        endScanningSession();
                    }
                    processAllResults(limitedResults, lastLocation, image, null, null);
                }
            } else {
                // Not end-only with a limit: results are emitted on every call, and teardown at
                // the limit happens before the emit below.
                if (results.length >= resultLimit) {
                    if (config.arConfig.continueScanningOnLimit) {
                        scheduleSessionReset(250L);
                        unfreezeScanning();
                    } else {
                        stopScanning();
                    }
                }
                processAllResults(results, allLocationsArray, image, null, null);
            }
        }
    }

    // Clears the collected session state on the main thread after the given delay
    private void scheduleSessionReset(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cacheEntries.clear();
            visibleEntries.clear();
            selectedTexts.clear();
            arResults.clear();
            pendingResults.clear();
            pendingResults2.clear();
            recentBarcodeValues.clear();
            // Acceptance is restored together with the cleared selections.
            acceptingResults = true;
        }, delayMs);
    }

    private void notifyResults(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = BarcodeRenderer.getLocations(results);
        } else {
            locations = null;
        }
        List<Syledex.BKLocation> allLocations = new ArrayList<>();
        if (locations != null) {
            allLocations.addAll(Arrays.asList(locations));
        }
        if (!resultList.isEmpty()) {
            Syledex.Result firstResult = resultList.get(0);
            String[] extrasKeys = {"signature", "picture", "document", "main"};
            for (String key : extrasKeys) {
                Syledex.BKLocation locationFromExtras = firstResult.getLocationFromExtras(key);
                if (locationFromExtras != null) {
                    allLocations.add(locationFromExtras);
                }
            }
            if (firstResult.location != null) {
                allLocations.add(firstResult.location);
            }
        }
        // Emits every result with no AR limit.
        processAllResults(results, allLocations.toArray(new Syledex.BKLocation[0]), image, null, null);
    }

    /**
     * Like dispatchResults but for the pending list: at the limit it emits the first resultLimit
     * results, pauses, and ends the session 400 ms later.
     */
    private void dispatchLimitedResults(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = BarcodeRenderer.getLocations(results);
        } else {
            locations = null;
        }
        List<Syledex.BKLocation> allLocations = new ArrayList<>();
        if (locations != null) {
            allLocations.addAll(Arrays.asList(locations));
        }
        if (!resultList.isEmpty()) {
            Syledex.Result firstResult = resultList.get(0);
            String[] extrasKeys = {"signature", "picture", "document", "main"};
            for (String key : extrasKeys) {
                Syledex.BKLocation locationFromExtras = firstResult.getLocationFromExtras(key);
                if (locationFromExtras != null) {
                    allLocations.add(locationFromExtras);
                }
            }
            if (firstResult.location != null) {
                allLocations.add(firstResult.location);
            }
        }
        Syledex.BKLocation[] allLocationsArray = allLocations.toArray(new Syledex.BKLocation[0]);
        if (!config.arConfig.emitResultsAtSessionEndOnly && config.arConfig.resultLimit < 1) {
            processAllResults(results, allLocationsArray, image, null, null);
        } else {
            SyledexArConfig arConfig = config.arConfig;
            int resultLimit = arConfig.resultLimit;
            if (arConfig.emitResultsAtSessionEndOnly) {
                if (results.length >= resultLimit && resultLimit > 0) {
                    Syledex.Result[] limitedResults = Arrays.copyOfRange(results, 0, resultLimit);
                    // Keys (text + type) of the results kept within the limit
                    Set<String> limitedKeys = new HashSet<>();
                    for (Syledex.Result result : limitedResults) {
                        if (result != null) {
                            String textualData = result.textualData != null ? result.textualData : "";
                            String barcodeTypeName = result.barcodeTypeName != null ? result.barcodeTypeName : "";
                            // The key joins text and type with a separator so equal texts of
                            // different types stay distinct.
                            limitedKeys.add(textualData + "\u00a7" + barcodeTypeName);
                        }
                    }
                    List<Syledex.Result> keptResults = new ArrayList<>();
                    if (previousResults != null) {
                        for (Syledex.Result result : previousResults) {
                            if (result != null) {
                                String textualData = result.textualData != null ? result.textualData : "";
                                String barcodeTypeName = result.barcodeTypeName != null ? result.barcodeTypeName : "";
                                if (limitedKeys.contains(textualData + "\u00a7" + barcodeTypeName)) {
                                    keptResults.add(result);
                                }
                            }
                        }
                    }
                    // lastResults keeps the results of the previous batch that made the limit;
                    // emitResults builds end-only thumbnails from them.
                    lastResults = keptResults.toArray(new Syledex.Result[0]);
                    Syledex.BKLocation[] lastLocation = null;
                    if (allLocationsArray.length > 0) {
                        lastLocation = new Syledex.BKLocation[]{allLocationsArray[allLocationsArray.length - 1]};
                    }
                    processAllResults(limitedResults, lastLocation, image, null, null);
                    pauseOnResultLimit();
                    limitReached = true;
                    // Teardown runs 400 ms later on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> endScanningSession(), 400L);
                }
            } else {
                // copyOfRange pads with nulls when the list is shorter than the limit; the padded
                // array is used only once the limit is reached.
                Syledex.Result[] limitedResults = Arrays.copyOfRange(results, 0, config.arConfig.resultLimit);
                Syledex.BKLocation[] lastLocation = null;
                if (allLocationsArray.length > 0) {
                    lastLocation = new Syledex.BKLocation[]{allLocationsArray[allLocationsArray.length - 1]};
                }
                if (results.length >= resultLimit) {
                    processAllResults(limitedResults, lastLocation, image, null, null);
                    pauseOnResultLimit();
                    limitReached = true;
                    // Toggled keys are cleared so the next session starts with none.
                    cachedBarcodeKeys.clear();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> endScanningSession(), 400L);
                } else {
                    processAllResults(results, allLocationsArray, image, null, null);
                }
            }
        }
    }

    /**
     * Stops new results at once when the AR result limit is reached; nothing is torn down, the
     * session itself ends later through endScanningSession.
     */
    private void pauseOnResultLimit() {
        acceptingResults = false;
        pauseScanning();
    }

    /**
     * Same as notifyResults: every result is emitted, and the AR limit is not applied.
     */
    private void dispatchAllResults(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = BarcodeRenderer.getLocations(results);
        } else {
            locations = null;
        }
        List<Syledex.BKLocation> allLocations = new ArrayList<>();
        if (locations != null) {
            allLocations.addAll(Arrays.asList(locations));
        }
        if (!resultList.isEmpty()) {
            Syledex.Result firstResult = resultList.get(0);
            String[] extrasKeys = {"signature", "picture", "document", "main"};
            for (String key : extrasKeys) {
                Syledex.BKLocation locationFromExtras = firstResult.getLocationFromExtras(key);
                if (locationFromExtras != null) {
                    allLocations.add(locationFromExtras);
                }
            }
            if (firstResult.location != null) {
                allLocations.add(firstResult.location);
            }
        }
        processAllResults(results, allLocations.toArray(new Syledex.BKLocation[0]), image, null, null);
    }

    /**
     * Delivers results to the callback. In AR modes every render and notify runs on
     * callbackExecutor, so bitmap is written before the notify that reads it; without AR the image
     * and thumbnails are built and the callback notified on the calling thread.
     */
    private void emitResults(Syledex.Result[] controlResults, Syledex.BKLocation[] locations, Syledex.BKImage drawImage) {
        boolean endOnly = config != null && config.arConfig != null
                && config.arConfig.emitResultsAtSessionEndOnly;

        if (config != null && config.arConfig != null && config.arConfig.arMode != SyledexARMode.OFF) {

            if (resultCallbackRef.get() != null) {
                // Queued like the renders below, so a call that draws no frame image delivers none.
                callbackExecutor.execute(() -> bitmap = null);
                // The AR path draws its own boxes and does not use the locations argument.
                if (config != null && config.arConfig.imageResultEnabled && drawImage != null) {
                    Display display = getDisplay();
                    int rotation = display != null ? display.getRotation() : 0;
                    final int vw = previewContainer.getSurfaceView().getMeasuredWidth();
                    final int vh = previewContainer.getSurfaceView().getMeasuredHeight();
                    if (drawImage.pixels != null && drawImage.pixels.length > 1) {
                        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        int defaultDisplayRotation = windowManager.getDefaultDisplay().getRotation();


                        // With locations in the image, the geometry is saved like a frozen
                        // snapshot and the emitted results are drawn as AR boxes.
                        if (this.config.isLocationInImageResultEnabled()) {
                            this.frozenFrameHeight = this.frameHeight;
                            this.frozenFrameWidth = this.frameWidth;
                            this.currentImage3 = this.currentImage2;
                            this.lastMeasuredHeight = vh;
                            this.lastMeasuredWidth = vw;
                            this.viewWidth = getWidth();
                            this.viewHeight = getHeight();
                            this.frozenRotation = rotation;

                            this.renderCache.clear();
                            // The source list depends on frozenFrameShown. When it is false,
                            // cacheEntries are copied but kept only if their text matches a
                            // detected result. When it is true, every entry of visibleEntries is
                            // copied.
                            if (!frozenFrameShown) {
                                for (BarcodeCacheEntry entry : this.cacheEntries) {
                                    BarcodeCacheEntry copy = new BarcodeCacheEntry();
                                    copy.textualData = entry.textualData;
                                    copy.isSelected = entry.isSelected;
                                    copy.isVisible = entry.isVisible;
                                    copy.barcodeType = entry.barcodeType;
                                    copy.lastDetectedTime = entry.lastDetectedTime;
                                    copy.progress = entry.progress;

                                    if (entry.currentLocation != null) {
                                        copy.currentLocation = new Syledex.BKLocation();
                                        copy.currentLocation.points = new Syledex.BKPoint[entry.currentLocation.points.length];
                                        for (int i = 0; i < entry.currentLocation.points.length; i++) {
                                            Syledex.BKPoint pt = entry.currentLocation.points[i];
                                            copy.currentLocation.points[i] = new Syledex.BKPoint(pt.x, pt.y);
                                        }
                                    }
                                    if (entry.targetLocation != null) {
                                        copy.targetLocation = new Syledex.BKLocation();
                                        copy.targetLocation.points = new Syledex.BKPoint[entry.targetLocation.points.length];
                                        for (int i = 0; i < entry.targetLocation.points.length; i++) {
                                            Syledex.BKPoint pt = entry.targetLocation.points[i];
                                            copy.targetLocation.points[i] = new Syledex.BKPoint(pt.x, pt.y);
                                        }
                                    }

                                    for (Syledex.Result result : this.detectedResults) {
                                        if (result.textualData != null
                                                && copy.textualData != null
                                                && result.textualData.equals(copy.textualData)) {
                                            this.renderCache.add(copy);
                                        }
                                    }
                                }
                            } else {
                                for (BarcodeCacheEntry entry : this.visibleEntries) {
                                    BarcodeCacheEntry copy = new BarcodeCacheEntry();
                                    copy.textualData = entry.textualData;
                                    copy.isSelected = entry.isSelected;
                                    copy.isVisible = entry.isVisible;
                                    copy.barcodeType = entry.barcodeType;
                                    copy.lastDetectedTime = entry.lastDetectedTime;
                                    copy.progress = entry.progress;

                                    if (entry.currentLocation != null) {
                                        copy.currentLocation = new Syledex.BKLocation();
                                        copy.currentLocation.points = new Syledex.BKPoint[entry.currentLocation.points.length];
                                        for (int i = 0; i < entry.currentLocation.points.length; i++) {
                                            Syledex.BKPoint pt = entry.currentLocation.points[i];
                                            copy.currentLocation.points[i] = new Syledex.BKPoint(pt.x, pt.y);
                                        }
                                    }
                                    if (entry.targetLocation != null) {
                                        copy.targetLocation = new Syledex.BKLocation();
                                        copy.targetLocation.points = new Syledex.BKPoint[entry.targetLocation.points.length];
                                        for (int i = 0; i < entry.targetLocation.points.length; i++) {
                                            Syledex.BKPoint pt = entry.targetLocation.points[i];
                                            copy.targetLocation.points[i] = new Syledex.BKPoint(pt.x, pt.y);
                                        }
                                    }

                                    this.renderCache.add(copy);
                                }
                            }

                            // Entries are drawn only if among the emitted results and the previous
                            // batch, and only if they have points.
                            List<BarcodeCacheEntry> cacheSnapshot = this.frozenFrameShown ? this.visibleEntries : this.cacheEntries;
                            final List<BarcodeCacheEntry> snapshot = (cacheSnapshot != null)
                                    ? new ArrayList<>(cacheSnapshot)
                                    : Collections.emptyList();

                            Set<String> controlKeys = new HashSet<>();
                            if (controlResults != null) {
                                for (Syledex.Result result : controlResults) {
                                    if (result != null && result.textualData != null) {
                                        controlKeys.add(result.textualData);
                                    }
                                }
                            }

                            Set<String> previousKeys = new HashSet<>();
                            if (this.previousResults != null) {
                                for (Syledex.Result result : this.previousResults) {
                                    if (result != null && result.textualData != null) {
                                        previousKeys.add(result.textualData);
                                    }
                                }
                            }

                            List<BarcodeCacheEntry> allPayload = new ArrayList<>();

                            for (BarcodeCacheEntry entry : snapshot) {
                                if (entry == null || entry.textualData == null) continue;

                                if (!controlKeys.contains(entry.textualData)) continue;
                                if (!previousKeys.contains(entry.textualData)) continue;
                                if (entry.currentLocation == null
                                        || entry.currentLocation.points == null
                                        || entry.currentLocation.points.length == 0) continue;

                                allPayload.add(copyCacheEntry(entry));
                            }

                            // Fallback when no cache entry qualified: selected entries are built
                            // straight from the emitted results' locations, preferring the picture
                            // extra, then main, then the own location.
                            if (allPayload.isEmpty() && controlResults != null) {
                                for (Syledex.Result controlResult : controlResults) {
                                    if (controlResult == null || controlResult.textualData == null) continue;
                                    if (!previousKeys.contains(controlResult.textualData)) continue;

                                    Syledex.BKLocation resultLocation = null;

                                    if (controlResult.getLocationFromExtras("picture") != null) {
                                        resultLocation = controlResult.getLocationFromExtras("picture");
                                    } else if (controlResult.getLocationFromExtras("main") != null) {
                                        resultLocation = controlResult.getLocationFromExtras("main");
                                    } else if (controlResult.location != null) {
                                        resultLocation = controlResult.location;
                                    }

                                    if (resultLocation == null || resultLocation.points == null || resultLocation.points.length == 0) continue;

                                    BarcodeCacheEntry entry = new BarcodeCacheEntry();
                                    entry.textualData = controlResult.textualData;
                                    entry.isSelected = true;
                                    entry.isVisible = true;
                                    entry.barcodeType = controlResult.barcodeTypeName;

                                    entry.currentLocation = new Syledex.BKLocation();
                                    entry.currentLocation.points = new Syledex.BKPoint[resultLocation.points.length];
                                    for (int i = 0; i < resultLocation.points.length; i++) {
                                        Syledex.BKPoint pt = resultLocation.points[i];
                                        entry.currentLocation.points[i] = new Syledex.BKPoint(pt.x, pt.y);
                                    }

                                    allPayload.add(entry);
                                }
                            }

                            // Copied so the executor task owns its list; it is cleared after
                            // rendering.
                            final ArrayList<BarcodeCacheEntry> entriesForArOverlay = new ArrayList<>(allPayload);
                            if (!entriesForArOverlay.isEmpty()) {
                                callbackExecutor.execute(() -> {
                                    bitmap = BarcodeRenderer.renderArOverlay(
                                            SyledexView.this.resultHistory,
                                            drawImage,
                                            entriesForArOverlay,
                                            defaultDisplayRotation,
                                            SyledexView.this.frameWidth,
                                            SyledexView.this.frameHeight,
                                            SyledexView.this.config.arConfig.nonSelectedLocationLineColor,
                                            SyledexView.this.config.arConfig.nonSelectedLocationLineWidth,
                                            SyledexView.this.config.arConfig.selectedLocationColor,
                                            SyledexView.this.config.arConfig.headerTextColorSelected,
                                            SyledexView.this.config.arConfig.headerTextColorNonSelected,
                                            SyledexView.this.config.arConfig.headerShowMode,
                                            SyledexView.this.config.arConfig.selectedLocationLineWidth,
                                            SyledexView.this.config.arConfig.headerHeight,
                                            SyledexView.this.config.arConfig.headerMinTextHeight,
                                            SyledexView.this.config.arConfig.headerMaxTextHeight,
                                            SyledexView.this.config.arConfig.headerVerticalTextMargin,
                                            SyledexView.this.config.arConfig.headerHorizontalTextMargin,
                                            SyledexView.this.config.arConfig.locationType,
                                            SyledexView.this.getWidth(),
                                            SyledexView.this.getHeight(),
                                            SyledexView.this.previewContainer.getSurfaceView().getMeasuredWidth(),
                                            SyledexView.this.previewContainer.getSurfaceView().getMeasuredHeight(),
                                            SyledexView.this.config.arConfig.headerTextFormat,
                                            SyledexView.this.config.getSyledexResolution()
                                    );

                                    entriesForArOverlay.clear();
                                });
                            } else {

                                // Nothing to draw: the plain cropped frame is used.
                                callbackExecutor.execute(() -> this.bitmap = BarcodeRenderer.cropAndDrawResult(drawImage, rotation, getWidth(), getHeight(), vw, vh, null,
                                        this.config.getLocationLineColor(), this.config.getLocationLineWidth()));

                            }
                        }
                        else  callbackExecutor.execute(() -> this.bitmap = BarcodeRenderer.cropAndDrawResult(drawImage, rotation, getWidth(), getHeight(), vw, vh, null,
                                this.config.getLocationLineColor(), this.config.getLocationLineWidth()));
                    }
                }

                Context context = getContext();

                if(config.arConfig.barcodeThumbnailOnResult) {
                    if (drawImage != null && drawImage.pixels != null && drawImage.pixels.length > 1) {

                        Bitmap barcodeImage = BarcodeRenderer.createThumbnail(drawImage);
                        if (barcodeImage != null && barcodeImage.getWidth() > 0 && barcodeImage.getHeight() > 0) {


                            List<Bitmap> vendorThumbs = new ArrayList<>();

                            Function<Syledex.Result, Syledex.BKPoint[]> pointsProvider = r -> {
                                if (r == null) return null;
                                if (r.getLocationFromExtras("picture") != null
                                        && r.getLocationFromExtras("picture").points != null
                                        && r.getLocationFromExtras("picture").points.length > 0) {
                                    return r.getLocationFromExtras("picture").points;
                                }
                                if (r.getLocationFromExtras("main") != null
                                        && r.getLocationFromExtras("main").points != null
                                        && r.getLocationFromExtras("main").points.length > 0) {
                                    return r.getLocationFromExtras("main").points;
                                }
                                if (r.location != null && r.location.points != null && r.location.points.length > 0) {
                                    return r.location.points;
                                }
                                return null;
                            };

                            // End-only InteractiveDisabled: one thumbnail, from the last emitted
                            // result.
                            if (endOnly && this.config.arConfig.arMode == SyledexARMode.InteractiveDisabled) {
                                if (controlResults != null && controlResults.length > 0) {
                                    Syledex.Result r = controlResults[controlResults.length - 1];
                                    Bitmap thumb = barcodeImage;
                                    Syledex.BKPoint[] pts = null;
                                    // The points lookup runs only on API 24 and later; on older
                                    // versions the uncropped bitmap is used.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        pts = pointsProvider.apply(r);
                                    if (pts != null) {
                                        thumb = BarcodeRenderer.cropPolygon(
                                                thumb, pts, 10.0F, 0.0F,
                                                getDisplayRotationDegrees(), context);
                                    }
                                    if (thumb != null) vendorThumbs.add(thumb);
                                }
                            } else if (endOnly &&
                                    this.config.arConfig.arMode != SyledexARMode.InteractiveDisabled &&
                                    this.config.arConfig.arMode != SyledexARMode.OFF) {

                                // End-only in other AR modes: one thumbnail for each result in
                                // lastResults.
                                Syledex.Result[] toRender = (this.lastResults != null) ? this.lastResults : new Syledex.Result[0];
                                for (Syledex.Result result : toRender) {
                                    try {
                                        Syledex.BKPoint[] pts = null;

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            pts = pointsProvider.apply(result);

                                        Bitmap thumb = barcodeImage;
                                        if (pts != null) {
                                            thumb = BarcodeRenderer.cropPolygon(
                                                    barcodeImage, pts, 10.0F, 0.0F,
                                                    getDisplayRotationDegrees(), context);
                                        }
                                        if (thumb != null) vendorThumbs.add(thumb);
                                    } catch (Exception e) {
                                        android.util.Log.e("ResultCallbackError", "IE emitEndOnly thumb build error for: " + (result != null ? result.textualData : "null"), e);
                                    }
                                }
                            } else if (controlResults != null) {

                                // Otherwise one thumbnail for each result not thumbnailed yet,
                                // which is then recorded in recentBarcodeValues.
                                for (Syledex.Result controlResult : controlResults) {
                                    if (controlResult == null) continue;
                                    try {
                                        if (controlResult.textualData == null
                                                || recentBarcodeValues.contains(controlResult.textualData)) {
                                            continue;
                                        }
                                        Syledex.BKPoint[] pts = null;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            pts = pointsProvider.apply(controlResult);
                                        Bitmap thumb = barcodeImage;
                                        if (pts != null) {
                                            thumb = BarcodeRenderer.cropPolygon(barcodeImage, pts, 10.0F,
                                                    0.0F, getDisplayRotationDegrees(), context);
                                        }
                                        if (thumb != null) {
                                            vendorThumbs.add(thumb);
                                            recentBarcodeValues.add(controlResult.textualData);
                                        }
                                    } catch (Exception e) {
                                        Log.e("ResultCallbackError", "Error handling result: " + controlResult.textualData, e);
                                    }
                                }
                            }


                            final Bitmap[] arrayImages = vendorThumbs.toArray(new Bitmap[0]);

                            // bitmapCache is copied now; the executor clears the caches only after
                            // notifying.
                            final Bitmap[] endBitmapArray = bitmapCache.toArray(new Bitmap[0]);

                            if (this.config.arConfig.emitResultsAtSessionEndOnly) {
                                callbackExecutor.execute(() -> {
                                    BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, endBitmapArray, this.bitmap);
                                    bitmapCache.clear();
                                    thumbnailCache.clear();
                                    cachedBarcodeKeys.clear();
                                });
                            } else {
                                callbackExecutor.execute(() -> {
                                    BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, arrayImages, this.bitmap);
                                });
                            }
                        } else {
                            callbackExecutor.execute(() -> BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, null, this.bitmap));
                        }
                    } else {
                        callbackExecutor.execute(() -> BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, null, this.bitmap));
                    }
                }
                else {
                    callbackExecutor.execute(()->{
                        BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, null,this.bitmap);
                    });
                }


            }
        } else {

            // The non-AR path runs synchronously on the calling thread.
            Bitmap bitmap = null;
            if (resultCallbackRef.get() != null) {

                if (config != null && config.isImageResultEnabled() && drawImage != null) {

                    Display display = this.getDisplay();
                    int rotation = display!=null ? display.getRotation() : 0;
                    final int vw = previewContainer.getSurfaceView().getMeasuredWidth();
                    final int vh = previewContainer.getSurfaceView().getMeasuredHeight();


                    // Locations are drawn into the image only when enabled for image results.
                    if (drawImage.pixels != null && drawImage.pixels.length > 1)
                        bitmap = BarcodeRenderer.cropAndDrawResult(drawImage, rotation, getWidth(), getHeight(), vw, vh, config.isLocationInImageResultEnabled() ? locations : null,
                                config.getLocationLineColor(), config.getLocationLineWidth());

                }

                Context context = getContext();

                if (config != null && config.getThumbnailOnResulEnabled()) {
                    if (drawImage != null && drawImage.pixels != null && drawImage.pixels.length > 1) {
                        Bitmap barcodeImage = BarcodeRenderer.createThumbnail(drawImage);
                        if (barcodeImage != null && barcodeImage.getWidth() > 0 && barcodeImage.getHeight() > 0) {
                            // End-only without AR: one crop for the last result, also attached to
                            // it as main; controlResults must be non-empty here.
                            if (endOnly) {
                                Bitmap[] arrayImages = new Bitmap[1];

                                Syledex.Result lastResult = controlResults[controlResults.length - 1];
                                if (lastResult.getLocationFromExtras("picture") != null) {

                                    arrayImages[0] = cropBitmapToPoints(barcodeImage, lastResult.getLocationFromExtras("picture").points, 0, false);
                                } else if (lastResult.getLocationFromExtras("main") != null) {
                                    arrayImages[0] =   cropBitmapToPoints(barcodeImage, lastResult.getLocationFromExtras("main").points, 0, false);
                                } else {
                                    Bitmap cropped = BarcodeRenderer.cropPolygon(barcodeImage,
                                            (lastResult.location != null) ? lastResult.location.points : null,
                                            10.0F, 0.0F,
                                            getDisplayRotationDegrees(), context);
                                    arrayImages[0] = cropped;
                                }

                                // When the result has no main extra, main is cropped from its own
                                // location.
                                Bitmap faceBmp = arrayImages[0];
                                if(lastResult.getLocationFromExtras("main") == null){
                                    faceBmp = BarcodeRenderer.cropPolygon(barcodeImage,
                                            (lastResult.location != null) ? lastResult.location.points : null,
                                            10.0F, 0.0F,
                                            getDisplayRotationDegrees(), context);
                                }
                                addImage(faceBmp, "main", lastResult.images, new Syledex.Result[]{lastResult});
                                BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(),controlResults, arrayImages, bitmap);
                            }else{
                                // One image per result; a failure leaves that slot null.
                                Bitmap[] arrayImages = new Bitmap[controlResults.length];
                                for (int i = 0; i < controlResults.length; i++) {
                                    try {
                                        Syledex.Result result = controlResults[i];
                                        if (result.getLocationFromExtras("picture") != null) {

                                            arrayImages[i] = cropBitmapToPoints(barcodeImage, controlResults[i].getLocationFromExtras("picture").points, 0, false);
                                        } else if (controlResults[i].getLocationFromExtras("main") != null) {
                                            arrayImages[i] = cropBitmapToPoints(barcodeImage, controlResults[i].getLocationFromExtras("main").points, 0, false);
                                        } else {
                                            Syledex.BKPoint[] pointsLoc  = controlResults[i].location.points;
                                            int addX = 0;
                                            int addY = 0;
                                            Display d = getDisplay();
                                            int displayRotation = d != null ? d.getRotation() : 0;
                                            // maps the display rotation to the warp orientation
                                            int rotExpect;
                                            switch (displayRotation) {
                                                case Surface.ROTATION_0:
                                                    rotExpect = 3; break;
                                                case Surface.ROTATION_180:
                                                    rotExpect = 2; break;
                                                case Surface.ROTATION_270:
                                                    rotExpect = 1; break;
                                                default:
                                                    rotExpect = 0; break;
                                            }
                                            if ("Document".equals(controlResults[i].barcodeTypeName)) {
                                                // id1 document ratio
                                                arrayImages[i] = Syledex.BKImageUtils.warpBitmapFromLocationPoints(barcodeImage, pointsLoc, addX, addY, 1.58F, rotExpect, 0.0F, true);
                                            } else {
                                                arrayImages[i] = BarcodeRenderer.cropPolygon(barcodeImage,
                                                        (result.location != null) ? result.location.points : null,
                                                        10.0F, 0.0F,
                                                        getDisplayRotationDegrees(), context);
                                            }

                                        }
                                    } catch (Exception e) {
                                        Log.e("ResultCallbackError", "Error handling result at index " + i, e);
                                    }
                                }

                                // Extra images are attached only to the first result.
                                if(controlResults.length > 0) {
                                    addResultImage(barcodeImage, controlResults[0], "picture", "picture", false);
                                    addResultImage(barcodeImage, controlResults[0], "document", "document", false);
                                    addResultImage(barcodeImage, controlResults[0], "signature", "signature", false);
                                    addResultImage(barcodeImage, controlResults[0], "main", "main", false);
                                }

                                BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(),controlResults, arrayImages, bitmap);
                            }

                        } else {
                            BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, null, bitmap);
                        }
                    } else {
                        BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, null, bitmap);
                    }
                }
                else {
                    BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(),controlResults, null,bitmap);
                }


            }
        }
    }

    /**
     * Deep copy for rendering; every copy is marked selected whatever the source says.
     */
    private BarcodeCacheEntry copyCacheEntry(BarcodeCacheEntry src) {
        BarcodeCacheEntry copy = new BarcodeCacheEntry();

        // Basic fields (strings are immutable → safe to assign directly)
        copy.textualData = src.textualData;
        copy.isSelected = true;
        copy.isVisible = src.isVisible;
        copy.barcodeType = src.barcodeType;
        copy.lastDetectedTime = src.lastDetectedTime;
        copy.progress = src.progress;

        // currentLocation: new location with copied points
        if (src.currentLocation != null && src.currentLocation.points != null) {
            copy.currentLocation = new Syledex.BKLocation();
            copy.currentLocation.points = new Syledex.BKPoint[src.currentLocation.points.length];
            for (int i = 0; i < src.currentLocation.points.length; i++) {
                Syledex.BKPoint p = src.currentLocation.points[i];
                copy.currentLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
            }
        }

        // targetLocation: same as above
        if (src.targetLocation != null && src.targetLocation.points != null) {
            copy.targetLocation = new Syledex.BKLocation();
            copy.targetLocation.points = new Syledex.BKPoint[src.targetLocation.points.length];
            for (int i = 0; i < src.targetLocation.points.length; i++) {
                Syledex.BKPoint p = src.targetLocation.points[i];
                copy.targetLocation.points[i] = new Syledex.BKPoint(p.x, p.y);
            }
        }

        return copy;
    }

    /**
     * Warps the quadrilateral out of the bitmap; returns null on bad input or when the warp throws
     * IllegalArgumentException.
     */
    private Bitmap cropBitmapToPoints(Bitmap sourceBitmap, Syledex.BKPoint[] points, Integer padding, Boolean drawLocations) {
        if (sourceBitmap == null || points == null || sourceBitmap.getWidth() <= 0 || sourceBitmap.getHeight() <= 0) {
            Log.e("BitmapError", "Invalid bitmap or points for cropping.");
            return null;
        }

        Bitmap croppedBitmap = null;
        try {

            croppedBitmap = Syledex.BKImageUtils.warpBitmapFromLocationPoints(sourceBitmap, points, 0, 0, 0.0f, 0, 0f, false);

        } catch (IllegalArgumentException e) {
            Log.e("BitmapError", "Error cropping bitmap: " + e.getMessage());
        }

        return croppedBitmap;
    }

    /**
     * Attaches a warped crop of the named extra location to the result; main falls back to the
     * result's own location.
     */
    private void addResultImage(Bitmap fullImage, Syledex.Result result, String locationKey, String imageKey, Boolean drawLocation) {
        try {
            Syledex.BKLocation location = result.getLocationFromExtras(locationKey);
            if (location == null && "main".equals(locationKey)) {
                location = result.location;
            }

            if (location != null && location.points != null) {
                Bitmap croppedImage = cropBitmapToPoints(fullImage, location.points, 0, drawLocation);
                addImage(croppedImage, imageKey, result.images, new Syledex.Result[]{result});
            }
        } catch (Exception e) {
            Log.e("ImageProcessingError", "Error processing " + imageKey + " image: " + e.getMessage());
        }
    }

    private void processNewResults(Syledex.Result[] results, Syledex.BKLocation[] currentLocations, Syledex.BKImage imageData, Syledex.BKLocation[] newLocations, AnimationAdapter listener) {
        // Only results outside the duplicate threshold are emitted, with beep and vibration.
        Syledex.Result[] unseenResults = BarcodeRenderer.filterRepeatedResults(decodeLog, results, config.getThresholdBetweenDuplicatesScans());
        if (unseenResults.length > 0) {
            playSuccessBeep();
            vibrateOnSuccess();
            emitResults(unseenResults, currentLocations, imageData);

            // Non-AR without duplicate locations draws boxes only for the unseen results.
            if (config.arConfig.arMode == SyledexARMode.OFF && config.getShowDuplicatesLocations() == false) {
                overlayManager.drawResultsLocations(imageData.width, imageData.height, offsetX, offsetY, newLocations, config.getLocationLineColor(), config.getLocationLineWidth(), listener);
            }
        }
    }

    private void processAllResults(Syledex.Result[] results, Syledex.BKLocation[] currentLocations, Syledex.BKImage imageData, Syledex.BKLocation[] locations, AnimationAdapter listener) {
        // Threshold 0 is passed to the duplicate filter. When nothing passes, emitResults is still
        // called with an empty array.
        Syledex.Result[] createdResults = BarcodeRenderer.filterRepeatedResults(decodeLog, results, 0);
        if (createdResults.length > 0) {
            vibrateOnSuccess();
            emitResults(createdResults, currentLocations, imageData);

            if (config.arConfig.arMode == SyledexARMode.OFF && config.getShowDuplicatesLocations() == false) {
                overlayManager.drawResultsLocations(imageData.width, imageData.height, offsetX, offsetY, locations, config.getLocationLineColor(), config.getLocationLineWidth(), listener);
            }
        } else if (createdResults.length == 0) {
            emitResults(new Syledex.Result[]{}, currentLocations, imageData);
        }
    }

    /**
     * Recomputes the ROI for the current rotation and sizes, redraws it if the region or style
     * changed, then adds or removes the ROI overlay.
     */
    private void updateRoiOverlay(boolean applyConfig) {
        Display display = getDisplay();
        if (display == null || config == null) return;

        int containerWidth = previewContainer.getSurfaceView().getMeasuredWidth();
        int containerHeight = previewContainer.getSurfaceView().getMeasuredHeight();

        // applyConfig is true from the layout listener and false on each frame.
        boolean regionChanged = config.applyRegionForOrientation(applyConfig, display.getRotation(), this.getWidth(), this.getHeight(), containerWidth, containerHeight);

        // This is a boxed Boolean, so it must never be set to null or unboxing here throws. It
        // picks whether the overlay update, and the add below, get false or true as their tenth argument.
        if (pendingFlag) {
            if (config.isRegionOfInterestVisible() && (regionChanged || isRoiStyleChanged(config))) {

                overlayManager.updateROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0f, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), false, config.isScanningIndicatorAlwaysVisible());
            }

        } else {

            if (config.isRegionOfInterestVisible() && (regionChanged || isRoiStyleChanged(config))) {
                overlayManager.updateROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0f, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), true, config.isScanningIndicatorAlwaysVisible());
            }
        }

        // The overlay is added or removed on every call according to visibility.
        if (!config.isRegionOfInterestVisible()) {
            overlayManager.removeROIOverlay();
        } else {
            overlayManager.addROIOverlay(config.getRegionOfInterest(), config.getRoiLineColor(), config.getRoiLineWidth(), config.getRoiOverlayBackgroundColor(), 0.f, Syledex.GetCustomOption(config.getDecoderConfig(), "single_line_scan"), config.getScanningIndicatorColor(), config.getScanningIndicatorWidth(), config.getScanningIndicatorAnimation(), !pendingFlag, config.isScanningIndicatorAlwaysVisible());
        }
    }

    /**
     * Compares the configured ROI color, width and background with what the overlay currently
     * draws.
     */
    private boolean isRoiStyleChanged(SyledexConfig config) {
        return config.getRoiLineColor() != overlayManager.getROIActiveLineColor() ||
                config.getRoiLineWidth() != overlayManager.getROIActiveLineWidth() ||
                config.getRoiOverlayBackgroundColor() != overlayManager.getROIActiveOverlayBackgroundColor();
    }

    /**
     * Needs toneGenerator, which surfaceCreated creates.
     */
    private void playSuccessBeep() {
        if (config != null && config.isBeepOnSuccessEnabled()) {
            toneGenerator.playBeepSound();
        }
    }

    /**
     * Any running vibration is cancelled so each success gives one fresh 150 ms pulse.
     */
    private void vibrateOnSuccess() {
        if (config != null && config.isVibrateOnSuccessEnabled() && vibrator != null) {
            vibrator.cancel();
            vibrator.vibrate(150L);
        }
    }

    /**
     * Runs on the main thread; the parked field is cleared even when the callback was collected.
     */
    private void notifyFlashAvailable(SoftReference<FlashAvailableCallback> flashCallbackRef) {
        if (flashCallbackRef == null) return;
        uiHandler.post(() -> {
            FlashAvailableCallback cb = flashCallbackRef.get();
            if (cb != null) {
                cameraManager.getCameraParams();
                boolean hasFlash = cameraManager.isFlashAvailable();
                cb.onFlashAvailable(hasFlash);
            }
            this.flashCallbackRef = null;
        });
    }

    /**
     * Same as notifyFlashAvailable for the maximum zoom query.
     */
    private void notifyMaxZoomAvailable(SoftReference<MaxZoomAvailableCallback> zoomCallbackRef) {
        if (zoomCallbackRef == null) return;
        uiHandler.post(() -> {
            MaxZoomAvailableCallback cb = zoomCallbackRef.get();
            if (cb != null) {
                cameraManager.getCameraParams();
                float maxZoom = cameraManager.getMaxCameraZoom();
                cb.onMaxZoomAvailable(maxZoom);
            }
            this.maxZoomCallbackRef = null;
        });
    }

    /**
     * Adds the no-active-decoders text when no decoder is enabled and removes it otherwise; called
     * on each decoding frame.
     */
    private void updateNoActiveDecodersText() {
        if (config.getDecoderConfig().GetEnabledDecoders().length == 0) {
            overlayManager.addNoActiveDecodersText();
        } else {
            overlayManager.removeNoActiveDecodersText();
        }
    }
}
