package com.syledex;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {

    // Layer manager for AR overlay
    private BKDOverlayManager overlayManager;
    public SyledexConfig config;
    // Callback references

    SoftReference<SyledexResultCallback> resultCallbackRef;

    private int frameCounter = 0;
    private boolean limitReached = false;
    private boolean acceptingResults = true;
    private final Set<String> cachedBarcodeKeys = new HashSet<>();
    private volatile Syledex.Result[] lastResults = new Syledex.Result[0];
    Syledex.BKImage currentImage;
    Syledex.BKImage resultImage;

    private Runnable pendingRunnable;
    private Syledex.Result[] previousResults = null;
    private int frameDelay;

    // ---------------- Runtime state

    private final Set<String> recentBarcodeValues = new HashSet<>();
    boolean cameraOpenedFlag = true;
    float currentZoom = 1.0f;
    private final Set<String> selectedTexts = new HashSet<>();
    int offsetX = 0;
    int offsetY = 0;

    private List<Syledex.Result> pendingResults = new ArrayList<>();
    private List<Syledex.Result> pendingResults2 = new ArrayList<>();
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();

    /**
     * Matches results to cache entries by textual data only, so two barcodes with equal text but
     * different types share one entry. Entries are never removed here. Expects non-null results
     * and textual data, and at least two location points on both sides.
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

                    // Only the first two corner points are compared. A move of the other corners
                    // alone does not set positionsChanged.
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
        // Selection is recomputed from selectedTexts for every entry, including ones just added
        // above.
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

        // All cache entries are passed, including ones not seen in this frame. Their fading is
        // driven by the disappearance delay passed here.
        overlayManager.drawResultsLocationsAR(sourceImage.width, sourceImage.height, offsetX, offsetY, cacheEntries, results, config.arConfig.nonSelectedLocationLineColor, config.arConfig.nonSelectedLocationLineWidth, null, config.arConfig.resultDisappearanceDelayMs, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, config.arConfig.locationTransitionSpeed, config.arConfig.overlayRefresh, config.arConfig.headerTextFormat);
    }

    /**
     * Draws only barcodes that were already kept and are still visible, plus newly selected ones
     * from the leading pending results. With no config or a limit below 1 it falls back to drawing
     * every cached entry.
     */
    private void updateLimitedResults(Syledex.Result[] results, Syledex.BKImage sourceImage) {
        // If no limit configuration, fall back to normal overlay-only update
        if (config == null || config.arConfig == null || config.arConfig.resultLimit < 1) {
            updateResultsOverlay(results, sourceImage);
            return;
        }

        long currentTime = System.currentTimeMillis();
        int limit = Math.max(0, config.arConfig.resultLimit);
        long disappearanceDelay = Math.max(0, config.arConfig.resultDisappearanceDelayMs);

        // 1) Update cacheEntries: mark visible, detect positionsChanged and update/create entries
        for (BarcodeCacheEntry entry : cacheEntries) {
            entry.isVisible = false;
            entry.positionsChanged = false;
            // Selection is rebuilt each frame from the pending and cached keys, so every entry
            // starts unselected.
            entry.isSelected = false;
        }

        if (results != null) {
            for (Syledex.Result result : results) {
                boolean matched = false;
                for (BarcodeCacheEntry entry : cacheEntries) {
                    if (entry.textualData != null && entry.textualData.equals(result.textualData)) {
                        entry.isVisible = true;

                        // Missing or short point arrays count as a move, so the overlay redraws
                        // instead of throwing on the comparison below.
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
            // Only the first `limit` pending results count. With limit 3 and 5 pending, the keys
            // of the first 3 are used.
            for (int i = 0; i < Math.min(limit, pendingResults.size()); i++) {
                Syledex.Result p = pendingResults.get(i);
                if (p != null && p.textualData != null) pendingKeys.add(p.textualData);
            }
        }

        Set<String> keysToAdd = new HashSet<>();
        Set<String> allowedKeys = new HashSet<>();

        // Update flags
        for (BarcodeCacheEntry e : cacheEntries) {
            // Visible means detected in this frame or within the disappearance delay. With delay
            // 500 ms, an entry last seen 700 ms ago is dropped. A negative delay was clamped to 0
            // above.
            boolean visible = e.isVisible || (currentTime - e.lastDetectedTime <= disappearanceDelay);

            // An entry is selected only if it is among the leading pending results, still visible,
            // and not yet cached. This keeps it disjoint from allowedKeys, so filteredEntries
            // holds no entry twice.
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
            // Results are taken from this frame only. An entry kept visible by the delay but not
            // detected now is drawn with no matching result. Two results with the same text are
            // both added.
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
        overlayManager.drawResultsLocationsAR(sourceImage.width, sourceImage.height, offsetX, offsetY, filteredEntries, filteredResultsArray, config.arConfig.nonSelectedLocationLineColor,  config.arConfig.nonSelectedLocationLineWidth, null, config.arConfig.resultDisappearanceDelayMs, config.arConfig.selectedLocationColor, config.arConfig.headerTextColorSelected, config.arConfig.headerTextColorNonSelected, config.arConfig.headerShowMode, config.arConfig.selectedLocationLineWidth, config.arConfig.headerHeight, config.arConfig.headerMinTextHeight, config.arConfig.headerMaxTextHeight, config.arConfig.headerVerticalTextMargin, config.arConfig.headerHorizontalTextMargin, config.arConfig.locationType, config.arConfig.locationTransitionSpeed, config.arConfig.overlayRefresh, config.arConfig.headerTextFormat);
    }

    /**
     * With no config, scanning stops and results are emitted without locations. resultCallbackRef
     * must be non-null before the location check.
     */
    private void handleResultsWithLimit(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = LocationUtils.getLocations(results);
        } else {
            locations = null;
        }
        List<Syledex.BKLocation> allLocations = new ArrayList<>();
        if (locations != null) {
            // Order matters: per-result locations first, then the first result's extras in fixed
            // key order, then its own location. Callers take the last element as the
            // representative location.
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
        // Without session-end-only mode, a limit below 1 means no limit, so every result is passed
        // on. In session-end-only mode a limit below 1 reaches the else branch and emits nothing.
        if (!config.arConfig.emitResultsAtSessionEndOnly && config.arConfig.resultLimit < 1) {
            processAllResults(results, allLocationsArray, image, null, null);
        } else {
            SyledexArConfig arConfig = config.arConfig;
            int resultLimit = arConfig.resultLimit;
            if (arConfig.emitResultsAtSessionEndOnly) {
                // Session-end-only mode emits nothing until the count reaches the limit. It then
                // emits just the first resultLimit results.
                if (results.length >= resultLimit && resultLimit > 0) {
                    Syledex.Result[] limitedResults = Arrays.copyOfRange(results, 0, resultLimit);
                    Syledex.BKLocation[] lastLocation = null;
                    if (allLocationsArray.length > 0) {
                        // Only the last collected location is kept. That is the first result's own
                        // location when it has one, otherwise its last non-null extras location,
                        // otherwise the last per-result location.
                        lastLocation = new Syledex.BKLocation[]{allLocationsArray[allLocationsArray.length - 1]};
                    }
                    if (config.arConfig.continueScanningOnLimit) {
                        // The reset runs 250 ms later on the main thread, so processAllResults
                        // below still sees the session state of this frame before it is cleared.
                        scheduleSessionReset(250L);
                        unfreezeScanning();
                    } else {
                        endScanningSession();
                    }
                    processAllResults(limitedResults, lastLocation, image, null, null);
                }
            } else {
                // Here resultLimit is at least 1. The whole frame is still emitted after stopping
                // or scheduling the reset, even when it holds more results than the limit.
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
        // The lists are cleared on the main thread after the delay. acceptingResults is reopened
        // only once the clearing is done.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            cacheEntries.clear();
            visibleEntries.clear();
            selectedTexts.clear();
            arResults.clear();
            pendingResults.clear();
            pendingResults2.clear();
            recentBarcodeValues.clear();
            acceptingResults = true;
        }, delayMs);
    }

    /**
     * Emits every result with no limit handling. With no config, scanning stops and results are
     * emitted without locations.
     */
    private void handleResults(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = LocationUtils.getLocations(results);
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
     * AR variant. On reaching the limit, scanning pauses and the session ends after a delay
     * instead of continuing.
     */
    private void handleArResultsWithLimit(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = LocationUtils.getLocations(results);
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
                            // The key joins text and type with a separator, so "ab"+"c" and
                            // "a"+"bc" stay distinct. Null fields become empty, so a null text and
                            // an empty text give the same key.
                            limitedKeys.add(textualData + "\u00a7" + barcodeTypeName);
                        }
                    }
                    List<Syledex.Result> keptResults = new ArrayList<>();
                    // lastResults keeps only those previous results whose text and type fall
                    // within the limit. With no previous results it becomes empty.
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
                    lastResults = keptResults.toArray(new Syledex.Result[0]);
                    Syledex.BKLocation[] lastLocation = null;
                    if (allLocationsArray.length > 0) {
                        lastLocation = new Syledex.BKLocation[]{allLocationsArray[allLocationsArray.length - 1]};
                    }
                    processAllResults(limitedResults, lastLocation, image, null, null);
                    pauseOnResultLimit();
                    limitReached = true;
                    // pauseOnResultLimit and limitReached take effect at once. The session itself
                    // ends 400 ms later on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> endScanningSession(), 400L);
                }
            } else {
                // resultLimit is at least 1 on this path, so copyOfRange cannot throw. With fewer
                // results it pads with nulls, but that array is only emitted once the count has
                // reached the limit.
                Syledex.Result[] limitedResults = Arrays.copyOfRange(results, 0, config.arConfig.resultLimit);
                Syledex.BKLocation[] lastLocation = null;
                if (allLocationsArray.length > 0) {
                    lastLocation = new Syledex.BKLocation[]{allLocationsArray[allLocationsArray.length - 1]};
                }
                if (results.length >= resultLimit) {
                    processAllResults(limitedResults, lastLocation, image, null, null);
                    pauseOnResultLimit();
                    limitReached = true;
                    // Clearing the cached keys lets updateLimitedResults start the next session
                    // with no barcode counted as already kept.
                    cachedBarcodeKeys.clear();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> endScanningSession(), 400L);
                } else {
                    processAllResults(results, allLocationsArray, image, null, null);
                }
            }
        }
    }

    /**
     * Same as handleResults: every result is emitted, and the AR limit is not applied.
     */
    private void handleArResults(List<Syledex.Result> resultList, Syledex.BKImage image) {
        if (config == null) {
            stopScanning();
            emitResults(resultList.toArray(new Syledex.Result[0]), null, image);
            return;
        }
        Syledex.Result[] results = resultList.toArray(new Syledex.Result[0]);
        Syledex.BKLocation[] locations;
        if (config.isLocationInPreviewEnabled()
                || (resultCallbackRef.get() != null && config.isImageResultEnabled() && config.isLocationInImageResultEnabled())) {
            locations = LocationUtils.getLocations(results);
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
}
