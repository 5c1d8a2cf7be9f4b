package com.syledex;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import com.syledex.utils.BKDAnimationListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyledexView extends RelativeLayout
        implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    static ImageView frozenFrameView;
    Syledex.BKImage currentImage;
    Syledex.BKImage frozenImage;
    private int frameCounter = 0;
    Bitmap bitmap = null;
    Bitmap overlayBitmap = null;
    private boolean limitReached = false;
    boolean cameraStarting = false;
    private final Map<String, Bitmap> thumbnailCache = new LinkedHashMap<String, Bitmap>();
    private final List<Bitmap> bitmapCache = new ArrayList<>();
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    BKDCameraManager cameraManager;
    private final Set<String> selectedTexts  = new HashSet<>();
    int offsetX = 0;
    int offsetY = 0;
    boolean firstFrame = false;
    private List<Syledex.Result> pendingResults = new ArrayList<>();
    private List<Syledex.Result> pendingResults2 = new ArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();

    private SyledexCameraContainer previewContainer;
    private BKDOverlayManager overlayManager;

    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();
    public SyledexConfig config;

    private ImageButton flashButton;
    private ImageButton zoomButton;

    SoftReference<SyledexResultCallback> resultCallbackRef;

    private BarcodeScannerStats scannerStats;

    private Boolean pendingFlag = false;
    private final Handler uiHandler2 = new Handler(Looper.getMainLooper());

    private Runnable overlayLoopTask;
    private Runnable pendingRunnable;

    private int frameWidth;
    private int frameDelay;

    private int viewWidth;
    private int viewHeight;

    private ImageButton closeButton;
    private boolean closeAutoHide = false;
    private boolean flashAutoRestore = false;
    private boolean showButtonTwo = false;

    private int arLayoutPass;
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;
    private int lastZoomStep;
    private int arFlags;

    Bitmap debugBitmap;
    Bitmap arBitmap;
    /**
     * Renders the AR overlay into a bitmap and shows it as a full-size image above the preview.
     * When cameraStarting is false it first snapshots the current frame, geometry and visible
     * entries. When it is true it redraws from the last snapshot.
     */
    private void showFrozenFrame() {
        Display display = getDisplay();
        // getDisplay() is null while the view is detached, so the stored rotation then stays 0.
        int currentRotation = 0;

        if (display != null) {
            currentRotation = display.getRotation();
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The live render uses the default display's rotation, while the snapshot saves the view's
        // own display rotation for later redraws.
        int rotation = wm.getDefaultDisplay().getRotation();

        long currentTime = System.currentTimeMillis();

        // These fields are saved under their current names so a later call with cameraStarting set
        // can redraw the same frame with the same geometry.
        if (!cameraStarting) {

            arFlags = frameDelay;

            lastZoomStep = frameWidth;

            frozenImage = currentImage;
            lastMeasuredHeight = offsetY;
            lastMeasuredWidth = offsetX;

            viewWidth = getWidth();
            viewHeight = getHeight();
            arLayoutPass = currentRotation;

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
                // Points are copied into new objects, so the frozen overlay shares no point
                // objects with the live cache entries.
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
                // The copy is built first and kept only if the entry was seen within
                // resultDisappearanceDelayMs. With a delay of 1000 ms, an entry seen 400 ms ago is
                // kept and one seen 1200 ms ago is dropped.
                if (currentTime - entry.lastDetectedTime
                        <= config.arConfig.resultDisappearanceDelayMs) {
                    visibleEntries.add(copy);
                }
            }
            
             debugBitmap = BarcodeRenderer
                            .renderArOverlay(
                                    resultHistory,
                                    currentImage,
                                    visibleEntries,
                                    rotation,
                                    frameWidth,
                                    frameDelay,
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
             // Uses only values and entries saved by an earlier snapshot, so the live frame state
             // does not change what is drawn.
             arBitmap = BarcodeRenderer
                            .renderArOverlay(
                                    resultHistory,
                                    frozenImage,
                                    visibleEntries,
                                    arLayoutPass,
                                    lastZoomStep,
                                    arFlags,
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
                                    offsetX,
                                    offsetY,
                                    config.arConfig.headerTextFormat,
                                    config.getSyledexResolution()
                            );
        }

        // Only the snapshot branch writes debugBitmap. In the cameraStarting path the frame is
        // therefore shown only if a snapshot render happened earlier.
        if (debugBitmap != null) {
            // A new view is created on every call, and the static field refers only to the newest
            // one. That newest view is the one hideFrozenFrame removes.
            frozenFrameView = new ImageView(getContext());
            frozenFrameView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Sized from the view dimensions captured at snapshot time, not the current ones.
            frozenFrameView.setLayoutParams(new LayoutParams(viewWidth, viewHeight));
            // Z 99 keeps the frame above the preview, and the buttons at Z 100 stay above the
            // frame.
            frozenFrameView.setZ(99f);

            if(!cameraStarting){
                frozenFrameView.setImageBitmap(debugBitmap);
            } else {
                frozenFrameView.setImageBitmap(arBitmap);
            }

            if (frozenFrameView.getParent() == null) {
                addView(frozenFrameView);
            }

            frozenFrameView.bringToFront();

            // Being clickable and focusable makes the frozen frame take touches instead of the
            // views beneath it.
            frozenFrameView.setClickable(true);
            frozenFrameView.setFocusable(true);

            // Each button is raised and made visible only when its flag is set. Otherwise it stays
            // hidden behind the frozen frame.
            if (flashButton != null && flashAutoRestore) {
                flashButton.setZ(100f);
                flashButton.setVisibility(VISIBLE);
                flashButton.bringToFront();
            }

            if (zoomButton != null && showButtonTwo) {
                zoomButton.setZ(100f);
                zoomButton.setVisibility(VISIBLE);
                zoomButton.bringToFront();
            }

            if (closeButton != null && closeAutoHide) {
                closeButton.setZ(100f);
                closeButton.setVisibility(VISIBLE);
                closeButton.bringToFront();
            }

            frozenFrameView.setOnTouchListener(new SyledexViewTouchListener(this));

        } else {
            Log.e("FrozenImage", "\u274c Frozen frame is null.");
        }
    }
    private void hideFrozenFrame() {
        // firstFrame is reset only when a frame view was actually attached and removed.
        if (frozenFrameView != null && frozenFrameView.getParent() != null) {
            ((ViewGroup) this).removeView(frozenFrameView);
            firstFrame = false;
        }
    }

    private void ensureArActive() {
        // AR starts for every mode except OFF and NonInteractive.
        if (config.arConfig.getARMode() != SyledexARMode.OFF && config.arConfig.getARMode() != SyledexARMode.NonInteractive)
            startArMode();
    }

    /**
     * Folds a new batch into resultHistory. Results whose text is already known get their location
     * updated in place, and the rest are appended together as one new batch. Example: with history
     * [[A,B],[C]] and new [B,D], B's location in batch 0 is replaced and [D] is appended.
     */
    private void mergeResultBatch(Syledex.Result[] newArray) {
        if (newArray == null || newArray.length == 0) {
            return;
        }

        Map<String, Integer> textualToIndex = new HashMap<>();
        // Later batches overwrite earlier ones, so a text present in several batches maps to the
        // last of them.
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
            if (newRes.textualData != null && textualToIndex.containsKey(newRes.textualData)) {
                int oldIndex = textualToIndex.get(newRes.textualData);
                Syledex.Result[] oldArray = resultHistory.get(oldIndex);

                // Only the location changes, and only on the first match in that batch. The arrays
                // already in resultHistory are mutated.
                for (int i = 0; i < oldArray.length; i++) {
                    if (newRes.textualData.equals(oldArray[i].textualData)) {
                        oldArray[i].location = newRes.location;
                        break;
                    }
                }
            } else {
                // A result with null textualData always counts as new. Two equal unknown texts in
                // newArray are both appended.
                notFound.add(newRes);
            }
        }

        if (!notFound.isEmpty()) {
            Syledex.Result[] merged = notFound.toArray(new Syledex.Result[0]);
            resultHistory.add(merged);
        }
    }

    /**
     * Keeps results whose text is in neither pendingResults nor pendingResults2. Each kept result
     * is also marked selected and triggers a beep.
     */
    private List<Syledex.Result> filterNewResults(Syledex.Result[] rawResults) {
        List<Syledex.Result> out = new ArrayList<>();
        for (Syledex.Result r : rawResults) {
            boolean inPending = false;
            for (Syledex.Result r2 : pendingResults) {
                // Every pending entry must carry non-null textualData.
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
                    // The pending lists are not updated here, so a text repeated within rawResults
                    // passes each time and beeps each time.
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
            // Thumbnails are built only when results are emitted at session end.
            buildThumbnails(fresh, frame);
        }
        // dispatch results while the limit has not been reached
        if (!fresh.isEmpty() && !limitReached) {
            // The whole pendingResults list is dispatched, not just the fresh items. Nothing is
            // dispatched when no fresh item exists or the limit was reached.
            dispatchLimitedResults(pendingResults, frame);
        }
    }

    private void buildThumbnails(List<Syledex.Result> newItems, Syledex.BKImage frame) {
        if (config == null || config.arConfig == null) {
            return;
        }

        final int limit = config.arConfig.resultLimit;

        if (newItems == null || newItems.isEmpty()) {
            return;
        }

        // A pixel array of length 0 or 1 is treated as no frame.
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
            // A limit below 1 means no cap, so every pending text may get a thumbnail. Otherwise
            // only the first limit pending texts qualify. With a limit of 3 and 5 pending results,
            // only the first 3 texts qualify.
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
            // There is one thumbnail per text, and later detections keep the first crop.
            if (thumbnailCache.containsKey(key)) {
                continue;
            }

            Syledex.BKLocation loc;
            // The crop prefers the "picture" extra location, then "main", then the result's own
            // location.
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

            // A failure is caught per item, so one bad crop does not stop the rest.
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
     * Refreshes the cache and selection, collects every location to draw, then either draws and
     * continues scanning or closes the session. Requires a non-empty results array, since
     * results[0] is read.
     */
    private void processDetectedResults(Syledex.Result[] results, Syledex.BKImage image) {
        // Without a config, scanning stops and results are emitted with no locations.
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
        for (BarcodeCacheEntry entry : cacheEntries) {
            // Selection is recomputed from selectedTexts on every call, so it always mirrors that
            // set.
            if (selectedTexts.contains(entry.textualData)) {
                entry.isSelected = true;
            } else {
                entry.isSelected = false;
            }
        }

        boolean hasLocations = (config.isLocationInPreviewEnabled() ||
                (resultCallbackRef.get() != null
                        && config.isImageResultEnabled()
                        && config.isLocationInImageResultEnabled()));
        Syledex.BKLocation[] locations = hasLocations
                ? BarcodeRenderer.getLocations(results)
                : null;
        List<Syledex.BKLocation> cls = new ArrayList<>();
        if (locations != null) cls.addAll(Arrays.asList(locations));
        // Order of allLocations: primary locations, then extra locations grouped by key in this
        // order across all results, then the first result's location.
        String[] auxKeys = new String[]{"signature","picture","document","main"};
        for (String key : auxKeys) {
            for (Syledex.Result r : results) {
                Syledex.BKLocation aux = r.getLocationFromExtras(key);
                if (aux != null) cls.add(aux);
            }
        }
        // This location is added even if it is already among the primary locations.
        Syledex.BKLocation main = results[0].location;
        if (main != null) cls.add(main);

        Syledex.BKLocation[] allLocations = cls.toArray(new Syledex.BKLocation[0]);

        BKDAnimationListener listener = null;
        // When the session closes on a result, emission happens when the location animation
        // starts.
        if (config.isCloseSessionOnResultEnabled()) {
            listener = new BKDAnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                    pauseScanning();
                    emitResults(results, allLocations, image);
                }
            };
        }

        if (!config.isLocationInPreviewEnabled()
                || locations == null
                || locations.length <= 0
                || image == null
        ) {
            // nothing visual to draw
            if (!config.isCloseSessionOnResultEnabled())
                processNewResults(results, allLocations, image, allLocations, listener);
            else {
                // Nothing is drawn here, so no animation would fire the listener. Pausing and
                // emitting happen directly instead.
                pauseScanning();
                emitResults(results, allLocations, image);
            }
        } else {
            // We have locations to visualize
            int viewW = previewContainer.getSurfaceView().getMeasuredWidth();
            int viewH = previewContainer.getSurfaceView().getMeasuredHeight();
            // With close-on-result enabled, results are emitted only through the listener passed
            // to this draw call.
            if (config.getShowDuplicatesLocations())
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
     * Marks which cache entries are seen in this frame, adds new ones, syncs selection and hands
     * everything to the AR overlay.
     */
    private void updateArOverlay(Syledex.Result[] latestResults, Syledex.BKImage image) {
        long now = System.currentTimeMillis();

        // Reset on every call, so only entries matched in latestResults end up visible or flagged
        // as moved.
        for (BarcodeCacheEntry c : cacheEntries) {
            c.isVisible = false;
            c.positionsChanged = false;
        }

        for (Syledex.Result r : latestResults) {
            boolean found = false;
            for (BarcodeCacheEntry c : cacheEntries) {
                if (c.textualData.equals(r.textualData)) {
                    c.isVisible = true;
                    // Only the first two corners are compared, so both locations need at least two
                    // points.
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
                // Newly seen entries are flagged to animate in and to be treated as moved.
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

        // offsetX and offsetY are passed in the positions following the image size.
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

}
