package com.syledex;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDCameraManager;
import com.syledex.enums.SyledexARMode;
import com.syledex.enums.SyledexState;
import com.syledex.interfaces.SyledexPreviewFramesCallback;
import com.syledex.interfaces.CameraCallback;
import com.syledex.overlaymanager.BKDOverlayManager;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyledexView extends RelativeLayout implements SurfaceHolder.Callback, SyledexPreviewFramesCallback, CameraCallback {
    Syledex.BKImage currentImage2;
    Syledex.BKImage currentImage3;
    Bitmap bitmap = null;
    Bitmap overlayBitmap = null;
    private float zoomThreshold = 0f;
    boolean flashAvailable = false;
    private boolean acceptingResults = true;
    private final Set<String> cachedBarcodeKeys = new HashSet<>();
    boolean isResultPending = false;
    private final Map<String, Bitmap> thumbnailCache = new LinkedHashMap<>();
    private final List<Bitmap> bitmapCache = new ArrayList<>();
    private final AtomicBoolean frameInProgress = new AtomicBoolean(false);
    private final Set<String> recentBarcodeValues = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    BKDCameraManager cameraManager;
    boolean isReady = true;

    private boolean isCameraActive = false;
    private boolean cameraSessionActive = false;
    private final Set<String> selectedTexts = new HashSet<>();

    private int imageWidth = 0;
    private int frameIndex = 0;

    int offsetX = 0;
    int offsetY = 0;
    private List<Syledex.Result> pendingResults = new ArrayList<>();
    private List<Syledex.Result> pendingResults2 = new ArrayList<>();
    private Syledex.BKImage lastResultImage;
    private List<BarcodeCacheEntry> cacheEntries = new ArrayList<>();
    List<BarcodeCacheEntry> visibleEntries = new ArrayList<>();
    private List<Syledex.Result> arResults = new ArrayList<>();
    private Syledex.Result[] detectedResults = new Syledex.Result[0];
    private boolean resultProcessing = false;
    private boolean cameraStartPending = false;
    private BKDOverlayManager overlayManager;
    private SyledexState state;
    private boolean decodingPaused = false;
    public SyledexConfig config;
    private GestureDetector gestureDetector;
    ImageDecodeListener arDecodeCallback;
    private ArrayList<KeyValuePair<Date, String>> decodeLog;
    private Boolean restartPending = Boolean.FALSE;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRunnable;
    private final List<Syledex.Result> trackedBatch = new ArrayList<>();

    /**
     * Converts a YUV_420_888 image into an NV21 byte array. The output holds the full Y plane,
     * then V and U interleaved at half width and half height. The U, V and VU paths below differ
     * only in how they read the chroma planes.
     */
    private static byte[] convertImageToNv21(android.media.Image image) {
        long start = System.nanoTime();

        int width = image.getWidth();
        int height = image.getHeight();
        // Y takes width*height bytes, and V plus U take a quarter of that each. For 640x480 that
        // is 307200 + 2 * 76800 = 460800 bytes.
        byte[] nv21 = new byte[width * height + (width * height / 4) * 2];

        int position = 0;
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        // Y copy
        int yRowStride = image.getPlanes()[0].getRowStride();
        // When the row stride equals the width there is no row padding, so one bulk copy is
        // enough. Otherwise each row is copied on its own so the padding is skipped. For example,
        // with width 640 and stride 704, row 2 starts at 1408 and only 640 bytes are taken from
        // it.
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

        // A pixel stride of 2 means the chroma samples are interleaved. This path relies on the V
        // buffer holding V and U in alternation, so a straight copy of its row already gives
        // NV21's V-then-U order.
        if (uvPixelStride == 2) {
            // Semi-planar (UV interleaved)
            for (int row = 0; row < uvHeight; row++) {
                int vStart = row * uvRowStride;
                vBuffer.position(vStart);
                // The V buffer can run out before a full width of bytes, as can happen on its last
                // row. A short row falls back to reading V and U one sample at a time by absolute
                // index.
                int avail = Math.min(width, vBuffer.remaining());

                if (avail == width) {
                    // Fast path: entire row available
                    vBuffer.get(nv21, position, width);
                    position += width;
                } else {
                    // Slow path: row shorter than the buffer width
                    for (int col = 0; col < uvWidth; col++) {
                        // Absolute get does not move the buffer position. Both planes are indexed
                        // with the same offset because they share the row and pixel strides.
                        nv21[position++] = vBuffer.get(vStart + col * uvPixelStride);
                        nv21[position++] = uBuffer.get(vStart + col * uvPixelStride);
                    }
                }
            }
        } else if (uvPixelStride == 1) {
            // Planar (UV separate) - read each row into a buffer
            byte[] vRowData = new byte[uvWidth];
            byte[] uRowData = new byte[uvWidth];

            for (int row = 0; row < uvHeight; row++) {
                int rowStart = row * uvRowStride;

                // Bulk read V row
                vBuffer.position(rowStart);
                // The min keeps a short final row from overrunning the buffer. Any bytes not read
                // keep the previous row's values in vRowData.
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
                int vRowStart = row * uvRowStride;
                for (int col = 0; col < uvWidth; col++) {
                    nv21[position++] = vBuffer.get(vRowStart + col * uvPixelStride);
                    nv21[position++] = uBuffer.get(vRowStart + col * uvPixelStride);
                }
            }
        }

        long elapsedMs = (System.nanoTime() - start) / 1_000_000;

        return nv21;
    }

    /**
     * Single tap toggles the selection of a visible barcode in the AR modes. Double tap away from
     * any visible barcode freezes the current frame.
     */
    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // getDisplay() returns null while the view is not attached, so rotation 0 is used
            // then.
            private int getRotationDegrees() {
                Display display = getDisplay();

                int rotation = display != null ? display.getRotation() : 0;

                return rotationToDegrees(rotation);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Set to false once the number of selections reaches resultLimit. After that, taps
                // select nothing.
                if (!acceptingResults) return false;

                float x = e.getX();
                float y = e.getY();
                if (detectedResults == null || detectedResults.length == 0) return false;


                for (int i = 0; i < detectedResults.length; i++) {
                    Syledex.BKLocation location = detectedResults[i].location;
                    boolean isVisible = false;
                    // Visibility comes from the cache entry with the same text. A detection with
                    // no cache entry counts as hidden and cannot be tapped.
                    for (BarcodeCacheEntry entry : cacheEntries) {
                        if (entry.textualData.equals(detectedResults[i].textualData)) {
                            isVisible = entry.isVisible;
                            break;
                        }
                    }

                    // Only the first visible detection under the tap, in array order, is toggled.
                    // The method returns right after handling it.
                    if (isVisible && isPointInsideLocation(x, y, location, imageWidth, frameIndex, offsetX, offsetY)) {
                        String dataTap = detectedResults[i].textualData;

                        // In this mode a tap toggles the text in selectedTexts and arResults. The
                        // whole arResults list is dispatched after both a select and a deselect.
                        if (config.arConfig.getARMode() == SyledexARMode.InteractiveDisabled) {

                            if (selectedTexts.contains(dataTap)) {
                                selectedTexts.remove(dataTap);
                                recentBarcodeValues.remove(dataTap);
                                // Only the first match is removed. That is enough because a result
                                // is only added while its text is not yet in selectedTexts.
                                Iterator<Syledex.Result> iter2 = arResults.iterator();
                                while (iter2.hasNext()) {
                                    if (dataTap.equals(iter2.next().textualData)) {
                                        iter2.remove();
                                        break;
                                    }
                                }

                                // A thumbnail is dropped from thumbnailCache and bitmapCache
                                // together so the two stay in step.
                                if(config.arConfig.emitResultsAtSessionEndOnly){
                                    Bitmap old = thumbnailCache.remove(dataTap);
                                    if (old != null) bitmapCache.remove(old);
                                }

                            } else {
                                selectedTexts.add(dataTap);
                                playSuccessBeep();
                                arResults.add(detectedResults[i]);
                                // This is an equality check. With a limit of 0 or below, the size
                                // after an add is at least 1, so accepting is never turned off
                                // here.
                                if (config.arConfig.resultLimit == selectedTexts.size()) {
                                    acceptingResults = false;
                                }

                                if(config.arConfig.emitResultsAtSessionEndOnly){
                                    // Each text gets at most one thumbnail. Reselecting a text
                                    // that is still cached does not rebuild it.
                                    if (!thumbnailCache.containsKey(dataTap)) {
                                        try {
                                            // The thumbnail is cut from the last result image. It
                                            // is skipped when there is no image or the image has
                                            // one pixel value or fewer.
                                            if (lastResultImage != null && lastResultImage.pixels != null && lastResultImage.pixels.length > 1) {
                                                Bitmap bmp = BarcodeRenderer.createThumbnail(lastResultImage);

                                                if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                                                    Syledex.BKLocation first;

                                                    // The crop outline prefers the "picture" location,
                                                    // then "main", then the result's own location.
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
                                            // A failed thumbnail is only logged. The selection and
                                            // the dispatch below still happen.
                                            Log.e("Gesture", "Failed to build thumbnail for: " + dataTap, err);
                                        }
                                    }

                                }

                            }
                            dispatchResults(arResults, lastResultImage);
                        } else if (config.arConfig.getARMode() == SyledexARMode.InteractiveEnabled) {
                            // cachedBarcodeKeys is toggled on its own, separately from
                            // selectedTexts. The two sets are not kept in step by this method.
                            if (cachedBarcodeKeys.contains(dataTap)) {
                                cachedBarcodeKeys.remove(dataTap);
                            } else {
                                cachedBarcodeKeys.add(dataTap);
                            }

                            if (selectedTexts.contains(dataTap)) {
                                selectedTexts.remove(dataTap);
                                // Deselected results are collected in pendingResults2. Only
                                // pendingResults is passed to dispatchLimitedResults below.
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

                            } else {
                                selectedTexts.add(dataTap);
                                playSuccessBeep();
                                arResults.add(detectedResults[i]);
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


                            if(config.arConfig.emitResultsAtSessionEndOnly){
                                Bitmap old = thumbnailCache.remove(dataTap);
                                if (old != null) bitmapCache.remove(old);
                            }
                            dispatchLimitedResults(pendingResults, lastResultImage);
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX();
                float y = e.getY();
                // When the session closes on a result, a double tap is consumed and does nothing.
                if (config.isCloseSessionOnResultEnabled()) {
                    return true;
                }

                // Freezing is blocked while a result is pending. The double tap is still consumed
                // either way.
                if (config.arConfig.doubleTapToFreezeEnabled && !isResultPending) {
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

                        if (isVisible && isPointInsideLocation(x, y, loc, imageWidth, frameIndex, offsetX, offsetY)) {
                            tappedOnBarcode = true;
                            break;
                        }
                    }

                    // Double tap outside any visible barcode freezes the current frame
                    if (!tappedOnBarcode) {
                        // Decoding and the overlay loop stop before the camera is closed and the
                        // frozen frame is shown.
                        arDecodeCallback.pause();
                        stopOverlayLoop();

                        decodeLog = new ArrayList<>();

                        decodingPaused = false;

                        SyledexView.this.invalidateStats();
                        resultProcessing = false;

                        // The camera is torn down only if a preview or camera session is active.
                        // The frozen frame is shown in every case.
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

                        flashAvailable = true;
                    }

                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Handles a tap against the tracked entries in visibleEntries, using each entry's current
     * location. currentImage3 must be set, because its size is read for the hit test.
     */
    private void handleLocationTap(float x, float y) {
        // Null lists mean nothing is tracked yet, so the tap is ignored.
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
                    // The tapped text is looked up among the current detections. If it is not
                    // there, a Result holding only its text is used, so it can still be selected
                    // or deselected.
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
                        // The deselected result is recorded in pendingResults2 before it is
                        // removed from the result list and from arResults.
                        removeResultFromList(tapped);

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

                     // Only the first entry under the tap is handled. The method returns after
                     // dispatching.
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
                        // tapped is entry.textualData, so this removes the same text from
                        // recentBarcodeValues that was just removed from selectedTexts.
                        recentBarcodeValues.remove(tapped);

                        if(config.arConfig.emitResultsAtSessionEndOnly){
                            Bitmap old = thumbnailCache.remove(entry.textualData);
                            if (old != null) bitmapCache.remove(old);
                        }
                    }

                    // arResults is rebuilt from trackedBatch in its order, keeping only selected
                    // texts. A selected text that is missing from trackedBatch is not dispatched.
                    arResults.clear();
                    for (Syledex.Result r : trackedBatch) {
                        if (selectedTexts.contains(r.textualData)) {
                            for (Syledex.Result res : detectedResults) {
                                if (res.textualData.equals(r.textualData)) {
                                    // The location is refreshed from the current detection when
                                    // one exists. Otherwise the tracked result keeps its earlier
                                    // location.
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
}
