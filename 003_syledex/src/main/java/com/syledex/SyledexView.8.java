package com.syledex;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import com.syledex.enums.SyledexARMode;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.SyledexResultCallback;
import com.syledex.interfaces.CameraCallback;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * RelativeLayout that hosts the camera preview and delivers decoder results, with optional overlay
 * and thumbnail images, to a listener held by a soft reference.
 */
public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {



    Bitmap bitmap = null;
    boolean flashAvailable = false;
    /**
     * One worker thread runs every queued render and callback task in submission order, so a
     * notify task queued after a render task in the same call always sees that render's bitmap.
     */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    private final Set<String> cachedBarcodeKeys = new HashSet<>();
    private final Map<String, Bitmap> thumbnailCache = new LinkedHashMap<>();
    private final List<Bitmap> bitmapCache = new ArrayList<>();
    /**
     * Volatile so the worker thread and the calling thread both see the most recently assigned
     * array; the end-only AR branch reads it to build one thumbnail per stored result.
     */
    private volatile Syledex.Result[] lastResults = new Syledex.Result[0];
    private final Set<String> recentBarcodeValues = new HashSet<>();
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
    private List<BarcodeCacheEntry> renderCache = new ArrayList<>();
    private Syledex.Result[] detectedResults = new Syledex.Result[0];
    private SyledexCameraContainer previewContainer;
    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();
    public SyledexConfig config;
    SoftReference<SyledexResultCallback> resultCallbackRef;
    private Boolean pendingFlag = false;
    private Syledex.Result[] previousResults = null;
    private Runnable pendingRunnable;
    /**
     * Builds the optional full-frame bitmap and per-barcode thumbnails for one batch of results
     * and hands them to the result listener. When AR mode is not OFF, rendering and notification
     * run on callbackExecutor. When AR mode is OFF, they run on the calling thread.
     */
    private void emitResults(Syledex.Result[] controlResults, Syledex.BKLocation[] locations, Syledex.BKImage drawImage) {
        // Evaluates to false when config or its AR settings are missing, so those cases take the
        // per-result paths below.
        boolean endOnly = config != null && config.arConfig != null
                && config.arConfig.emitResultsAtSessionEndOnly;

        if (config.arConfig.arMode != SyledexARMode.OFF) {

            // The listener is softly referenced; once it has been cleared, no image is built and
            // nothing is delivered for this call.
            if (resultCallbackRef.get() != null) {
                if (config != null && config.arConfig.imageResultEnabled && drawImage != null) {
                    Display display = getDisplay();
                    int rotation = display != null ? display.getRotation() : 0;
                    final int vw = previewContainer.getSurfaceView().getMeasuredWidth();
                    final int vh = previewContainer.getSurfaceView().getMeasuredHeight();
                    // A pixel buffer with fewer than two entries is treated as having no image, so
                    // no full-frame bitmap is drawn from it.
                    if (drawImage.pixels != null && drawImage.pixels.length > 1) {
                        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display2 = windowManager.getDefaultDisplay();
                        int sensorRotation = display2.getRotation();


                        // Records the current frame and view geometry in fields before any overlay
                        // work is queued.
                        if (this.config.isLocationInImageResultEnabled()) {
                            this.arFlags = this.frameDelay;
                            this.lastZoomStep = this.frameWidth;
                            this.currentImage3 = this.currentImage2;
                            this.lastMeasuredHeight = vh;
                            this.lastMeasuredWidth = vw;
                            this.viewWidth = getWidth();
                            this.viewHeight = getHeight();
                            this.arLayoutPass = rotation;

                            this.renderCache.clear();
                            // The source list depends on flashAvailable. When it is false,
                            // cacheEntries are copied but kept only if their text matches a
                            // detected result. When it is true, every entry of visibleEntries is
                            // copied.
                            if (!flashAvailable) {
                                for (BarcodeCacheEntry entry : this.cacheEntries) {
                                    BarcodeCacheEntry copy = new BarcodeCacheEntry();
                                    copy.textualData = entry.textualData;
                                    copy.isSelected = entry.isSelected;
                                    copy.isVisible = entry.isVisible;
                                    copy.barcodeType = entry.barcodeType;
                                    copy.lastDetectedTime = entry.lastDetectedTime;
                                    copy.progress = entry.progress;

                                    // Points are copied one by one so that renderCache keeps its
                                    // own coordinates if an entry's location is later updated.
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

                                    // A copy is added once for each detected result with the same
                                    // text, so text that appears twice in detectedResults adds the
                                    // copy twice.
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

                            // The list is copied here so that iterating the snapshot is unaffected
                            // if the source list is changed afterwards.
                            List<BarcodeCacheEntry> cacheSnapshot = this.flashAvailable ? this.visibleEntries : this.cacheEntries;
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

                            // An entry goes into the overlay only if its text is in both the
                            // current and the previous results. For example, current {A, B} and
                            // previous {B, C} yield only B, so a barcode seen for the first time
                            // in this call is not drawn.
                            Set<String> previousKeys = new HashSet<>();
                            if (this.previousResults != null) {
                                for (Syledex.Result result : this.previousResults) {
                                    if (result != null && result.textualData != null) {
                                        previousKeys.add(result.textualData);
                                    }
                                }
                            }

                            List<BarcodeCacheEntry> allPayload = new ArrayList<>();
                            final int degreesRotation = rotation;

                            for (BarcodeCacheEntry entry : snapshot) {
                                if (entry == null || entry.textualData == null) continue;

                                if (!controlKeys.contains(entry.textualData)) continue;
                                if (!previousKeys.contains(entry.textualData)) continue;
                                // Entries without at least one current point are skipped because
                                // the overlay needs a location to draw.
                                if (entry.currentLocation == null
                                        || entry.currentLocation.points == null
                                        || entry.currentLocation.points.length == 0) continue;

                                allPayload.add(copyCacheEntry(entry));
                            }

                            // Used only when no cached entry qualified. Overlay entries are then
                            // built from the results themselves, still limited to texts present in
                            // the previous results.
                            if (allPayload.isEmpty() && controlResults != null) {
                                for (Syledex.Result controlResult : controlResults) {
                                    if (controlResult == null || controlResult.textualData == null) continue;
                                    if (!previousKeys.contains(controlResult.textualData)) continue;

                                    Syledex.BKLocation resultLocation = null;

                                    // Location preference is "picture", then "main", then the
                                    // result's own location. If a "picture" location exists but
                                    // has no points, the result is skipped rather than falling
                                    // back to "main".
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
                                    // Entries built from results are always drawn as selected and
                                    // visible.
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

                            // Copied into a final list so the lambda captures a fixed set; the
                            // worker clears it after rendering.
                            final ArrayList<BarcodeCacheEntry> entriesForArOverlay = new ArrayList<>(allPayload);
                            if (!entriesForArOverlay.isEmpty()) {
                                // Config, view sizes and the surface size are read on the worker
                                // thread when the task runs, not when it is queued. The result is
                                // stored in the shared bitmap field.
                                callbackExecutor.execute(() -> {
                                    bitmap = BarcodeRenderer.renderArOverlay(
                                            SyledexView.this.resultHistory,
                                            drawImage,
                                            entriesForArOverlay,
                                            sensorRotation,
                                            SyledexView.this.frameWidth,
                                            SyledexView.this.frameDelay,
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

                                // With nothing to overlay, the frame is still cropped and drawn,
                                // with no locations passed, so a listener expecting an image gets
                                // one.
                                this.bitmap = BarcodeRenderer.cropAndDrawResult(drawImage, degreesRotation, getWidth(), getHeight(), vw, vh, null,
                                        this.config.getLocationLineColor(), this.config.getLocationLineWidth());

                            }
                        }
                        else  this.bitmap = BarcodeRenderer.cropAndDrawResult(drawImage, rotation, getWidth(), getHeight(), vw, vh, null,
                                this.config.getLocationLineColor(), this.config.getLocationLineWidth());
                    }
                }

                Context context = getContext();

                if(config.arConfig.barcodeThumbnailOnResult) {
                    if (drawImage != null && drawImage.pixels != null && drawImage.pixels.length > 1) {

                        Bitmap barcodeImage = BarcodeRenderer.createThumbnail(drawImage);
                        if (barcodeImage != null && barcodeImage.getWidth() > 0 && barcodeImage.getHeight() > 0) {


                            List<Bitmap> vendorThumbs = new ArrayList<>();

                            // Returns the first non-empty point set in the order "picture",
                            // "main", then the result's own location. Returns null if none has
                            // points, and the full thumbnail is used uncropped in that case.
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

                            // In end-only mode with InteractiveDisabled, only the last control
                            // result gets a thumbnail.
                            if (endOnly && this.config.arConfig.arMode == SyledexARMode.InteractiveDisabled) {
                                if (controlResults != null && controlResults.length > 0) {
                                    Syledex.Result r = controlResults[controlResults.length - 1];
                                    Bitmap thumb = barcodeImage;
                                    Syledex.BKPoint[] pts = null;
                                    // java.util.function.Function.apply needs API 24. On older
                                    // devices pts stays null and the thumbnail is not cropped.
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

                                // End-only interactive modes build thumbnails from lastResults
                                // rather than from this call's results. A result whose crop throws
                                // is logged and skipped.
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

                                // Each text gets at most one thumbnail while it stays in
                                // recentBarcodeValues. The text is recorded only after a thumbnail
                                // was produced, so a failed crop is tried again on a later call.
                                // The images array then holds only the built thumbnails, so its
                                // indexes need not match controlResults.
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

                            // Snapshot of bitmapCache taken now. The queued task clears the cache
                            // only after the listener has received this snapshot.
                            final Bitmap[] endBitmapArray = bitmapCache.toArray(new Bitmap[0]);

                            if (this.config.arConfig.emitResultsAtSessionEndOnly) {
                                final Syledex.Result[] endResults = controlResults;
                                callbackExecutor.execute(() -> {
                                    // this.bitmap is read when the task runs, after any render
                                    // task queued earlier in this call.
                                    BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), endResults, endBitmapArray, this.bitmap);
                                    bitmapCache.clear();
                                    thumbnailCache.clear();
                                    cachedBarcodeKeys.clear();
                                });
                            } else {
                                callbackExecutor.execute(() -> {
                                    BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, arrayImages, this.bitmap);
                                });
                            }
                        }
                    }
                }
                else {
                    callbackExecutor.execute(()->{
                        BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(), controlResults, null,this.bitmap);
                    });
                }


            }
        } else {

            // A local that shadows the field. In OFF mode the shared bitmap field is left
            // unchanged.
            Bitmap bitmap = null;
            if (resultCallbackRef.get() != null) {

                if (config != null && config.isImageResultEnabled() && drawImage != null) {

                    Display display = this.getDisplay();
                    int rotation = display!=null ? display.getRotation() : 0;
                    final int vw = previewContainer.getSurfaceView().getMeasuredWidth();
                    final int vh = previewContainer.getSurfaceView().getMeasuredHeight();


                    // Locations are drawn onto the frame only when location-in-image is enabled;
                    // otherwise null is passed.
                    if (drawImage.pixels != null && drawImage.pixels.length > 1)
                        bitmap = BarcodeRenderer.cropAndDrawResult(drawImage, rotation, getWidth(), getHeight(), vw, vh, config.isLocationInImageResultEnabled() ? locations : null,
                                config.getLocationLineColor(), config.getLocationLineWidth());

                }

                Context context = getContext();

                // Thumbnails in OFF mode are built and delivered synchronously on the calling
                // thread.
                if (config.getThumbnailOnResulEnabled()) {
                    if (drawImage.pixels != null && drawImage.pixels.length > 1) {
                        Bitmap barcodeImage = BarcodeRenderer.createThumbnail(drawImage);
                        if (barcodeImage != null && barcodeImage.getWidth() > 0 && barcodeImage.getHeight() > 0) {
                            if (endOnly) {
                                Bitmap[] arrayImages = new Bitmap[1];

                                // controlResults must be non-empty here, because the last element
                                // is read without a length check.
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

                                Bitmap faceBmp = arrayImages[0];
                                // Without a "main" location, the main image is cropped from the
                                // result's own location instead of reusing the thumbnail chosen
                                // above.
                                if(lastResult.getLocationFromExtras("main") == null){
                                    faceBmp = BarcodeRenderer.cropPolygon(barcodeImage,
                                            (lastResult.location != null) ? lastResult.location.points : null,
                                            10.0F, 0.0F,
                                            getDisplayRotationDegrees(), context);
                                }
                                addImage(faceBmp, "main", lastResult.images, controlResults);
                                BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(),controlResults, arrayImages, bitmap);
                            }else{
                                // Unlike the AR path, these arrays are index-aligned with
                                // controlResults. A result whose crop throws leaves a null at its
                                // index.
                                Bitmap[] arrayImages = new Bitmap[controlResults.length];
                                Bitmap[] faceImages = new Bitmap[controlResults.length];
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
                                            // For example, rotation 1 has no case and maps to 0,
                                            // like any other unlisted value.
                                            switch (displayRotation) {
                                                case 0:
                                                    rotExpect = 3; break;
                                                case 2:
                                                    rotExpect = 2; break;
                                                case 3:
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

                                // The extra named images are taken from the first result only.
                                if(controlResults.length > 0) {
                                    addResultImage(barcodeImage, controlResults[0], "picture", "picture", false);
                                    addResultImage(barcodeImage, controlResults[0], "document", "document", false);
                                    addResultImage(barcodeImage, controlResults[0], "signature", "signature", false);
                                    addResultImage(barcodeImage, controlResults[0], "main", "main", false);
                                }

                                BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(),controlResults, arrayImages, bitmap);
                            }

                        }
                    }
                }
                else {
                    BarcodeRenderer.notifyResultCallback(resultCallbackRef.get(),controlResults, null,bitmap);
                }


            }
        }
    }

    Syledex.BKImage currentImage3;
    Syledex.BKImage currentImage2;
    private final Handler uiHandler2 = new Handler(Looper.getMainLooper());
    private int frameWidth;
    private int frameDelay;
    private int viewWidth;
    private int viewHeight;
    private int arLayoutPass;
    private int arFlags;
    private int lastZoomStep;
    private int lastMeasuredWidth;
    private int lastMeasuredHeight;



}
