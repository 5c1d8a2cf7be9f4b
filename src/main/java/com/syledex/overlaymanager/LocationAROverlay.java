/*
 * Draws animated outlines and optional text headers over detected barcodes, mapping image-space
 * corner points into view space according to the display rotation. Each drawResultsLocationsAR
 * call stores the style settings, merges results into a history used for header text, updates
 * interpolated corner positions, schedules fade-outs and a delayed wipe, swaps in the new entries
 * and invalidates. onDraw then reads the entries, the interpolated points and the missing-time map
 * to draw either axis-aligned boxes with a header bar or tight quadrilaterals with an edge-aligned
 * band. A self-reposting cleanupTask runs while the view is attached, and onBarcodesDetected keeps
 * the visibility flags that it prunes by. All per-code state is keyed by textualData, so two codes
 * with the same text share one animation and position.
 */
package com.syledex.overlaymanager;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.syledex.BarcodeCacheEntry;
import com.syledex.Syledex;
import com.syledex.HeaderEdgeHelper;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.feedback.AnimationAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Full-size view (MATCH_PARENT both ways) whose only constructor takes the parent group, so the
 * lint check for the standard view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class LocationAROverlay extends View {

    float defaultStrokeWidth = 5.4f;

    /**
     * One paint reused for every tight outline. onDraw resets its color, width, style and alpha
     * for each entry before drawing, so a value left by the previous entry never carries over.
     */
    private final Paint strokePaint;
    private Map<String, Long> lastSeenTimes = new HashMap<>();
    /**
     * Source image size, used by toViewPoint and createOutlinePath to flip coordinates for each
     * rotation.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Image-to-view scale factor, recomputed on each drawResultsLocationsAR call.
     */
    private float displayScale = 1.0f;
    /**
     * Half the difference between the preview size passed in and this view's own size. It is
     * subtracted after scaling to center the image.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * One of the Surface.ROTATION_* constants; it picks the coordinate-mapping branch.
     */
    private int displayRotation = 0;
    /**
     * Wall-clock time at which a drawn entry first went missing from a result set. The stamp is
     * dropped when the text reappears, and onDraw skips entries that have been missing longer than
     * displayDuration.
     */
    private Map<String, Long> firstMissingTimes = new HashMap<>();
    /**
     * Set by attach and detach; cleanupTask stops reposting itself while this is false.
     */
    private boolean attached = false;
    private int unselectedColor;
    private float unselectedStrokeWidth;
    List<BarcodeCacheEntry> cachedEntries = new ArrayList<>();
    /**
     * Entries drawn by onDraw. They are replaced by the caller's list at step 4 of
     * drawResultsLocationsAR and pruned by cleanupTask and removeExpiredEntries.
     */
    private List<BarcodeCacheEntry> entries = new ArrayList<>();
    /**
     * Result groups searched by text to build header strings. A new group is appended when a call
     * brings unseen texts, and known results are updated in place.
     */
    private ArrayList<Syledex.Result[]> resultHistory = new ArrayList<>();
    /**
     * Latest interpolated corners per text. Drawing prefers these over entry.currentLocation.
     */
    private Map<String, Syledex.BKPoint[]> interpolatedPoints = new HashMap<>();

    Set<String> seenValues = new HashSet<>();

    /**
     * Created with no Looper argument, so it uses the constructing thread's looper; cleanupTask
     * and the wipe runnable both run there.
     */
    private Handler handler = new Handler();

    LocationAROverlay(ViewGroup parent) {
        super(parent.getContext());

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Removing first keeps a second attach from leaving two copies of cleanupTask cycling. The
        // first run comes after displayDuration, which is 500 ms until a draw call sets it.
        handler.removeCallbacks(cleanupTask);
        handler.postDelayed(cleanupTask, displayDuration);
    }

    /**
     * Main update entry point. The order matters: interpolation and the missing-time check run
     * while entries still holds the previous call's list, because entries is replaced only at step
     * 4. The fades are started on those previous entries, the wipe is rescheduled, and then
     * startAnimations resets the animation state for the new entries before the scale and offsets
     * are computed.
     */
    public void drawResultsLocationsAR(int imageWidth,
                                       int imageHeight,
                                       int width,
                                       int height,
                                       List<BarcodeCacheEntry> currentEntries,
                                       Syledex.Result[] currentResults,
                                       int unselectedColor,
                                       float unselectedStrokeWidth,
                                       AnimationAdapter animationListener,
                                       int displayDuration,
                                       int selectedColor,
                                       int selectedTextColor,
                                       int unselectedTextColor,
                                       SyledexARHeaderShowMode headerShowMode,
                                       float selectedStrokeWidth,
                                       float headerHeight,
                                       float barcodeTextMinSize,
                                       float barcodeTextMaxSize,
                                       float textPaddingVertical,
                                       float textPaddingHorizontal,
                                       SyledexARLocationType arLocationDrawMode,
                                       float easingExponent,
                                       SyledexAROverlayRefresh animationRefresh,
                                       String barcodeTextFormat) {

        this.unselectedColor = unselectedColor;
        this.unselectedStrokeWidth = unselectedStrokeWidth;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.displayDuration = displayDuration;
        this.selectedColor = selectedColor;
        this.selectedTextColor = selectedTextColor;
        this.unselectedTextColor = unselectedTextColor;
        this.headerShowMode = headerShowMode;
        this.selectedStrokeWidth = selectedStrokeWidth;
        this.headerHeight = headerHeight;
        this.minTextSize = barcodeTextMinSize;
        this.maxTextSize = barcodeTextMaxSize;
        this.headerVerticalPadding = textPaddingVertical;
        this.headerHorizontalPadding = textPaddingHorizontal;
        this.locationType = arLocationDrawMode;
        this.easingExponent = easingExponent;
        this.headerFormat = barcodeTextFormat;

        // Merged first so that header text for codes seen in this call is already in resultHistory
        // when onDraw runs.
        mergeResultHistory(currentResults);
        // Walks entries, which still holds the previous call's list here, so positions are
        // computed for the codes already on screen.
        updateInterpolatedLocations(currentResults);

        // Accumulates every text ever passed in; reset does not clear it.
        for (Syledex.Result r : currentResults) {
            detectedValues.add(r.textualData);
        }

        Set<String> resultTextValues = new HashSet<>();
        for (Syledex.Result r : currentResults) {
            resultTextValues.add(r.textualData);
        }

        // Example: if the previous entries were A and B and this call holds only A, then B gets a
        // stamp (unless it already has one) and A's stamp is removed.
        for (BarcodeCacheEntry entry : entries) {
            String value = entry.textualData;

            if (resultTextValues.contains(value)) {
                // Seen again — remove any "first missing" time
                firstMissingTimes.remove(value);
            } else {
                // First time seen missing — record current wall-clock time
                if (!firstMissingTimes.containsKey(value)) {
                    // An existing stamp is kept, so the missing time counts from the first absence
                    // and not from the latest one.
                    firstMissingTimes.put(value, System.currentTimeMillis());
                }
            }
        }

        // 1) Cancel the lingering wipe, which is posted with this view as its token
        handler.removeCallbacksAndMessages(this);

        // 2) Start fade‐out animations for *all* current entries
        for (BarcodeCacheEntry entry : entries) {
            // Each previous entry fades from alpha 1 to 0 over displayDuration. The draw
            // code multiplies paint alpha by entry.alpha.
            ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
            // Each previous entry fades over displayDuration. The entries added at step 4 keep
            // whatever alpha their objects already carry.
            fadeOut.setDuration(displayDuration);
            fadeOut.addUpdateListener(animation -> {
                entry.alpha = (float) animation.getAnimatedValue();
                invalidate();
            });
            fadeOut.start();
        }

        // 3) After fade completes, wipe old entries & overlays
        handler.postAtTime(() -> {
            // Runs only if no later call cancels it first. Every call removes the pending wipe,
            // so the wipe happens only after displayDuration passes with no new results,
            // while cleanupTask stays posted. The clear on currentEntries empties the caller's
            // list object.
            entries.clear();
            currentEntries.clear();
            // Cleared so that a text which reappears later starts again from its currentLocation
            // rather than from a stale position.
            interpolatedPoints.clear();
            invalidate();
        }, this, SystemClock.uptimeMillis() + displayDuration);

        // 4) Set up the new entries
        entries.clear();
        // Copies the references, so entries stays filled even though the wipe later empties the
        // caller's list; the wipe clears both lists separately.
        entries.addAll(currentEntries);

        // Runs after updateInterpolatedLocations, so for every current entry it replaces the state
        // stored there. The next call compares its targets against the targetLocation points
        // recorded here.
        startAnimations(currentEntries, easingExponent, currentResults);

        // getDisplay returns null when the view is not attached, and the rotation then falls back
        // to 0.
        Display display = getDisplay();
        displayRotation = (display != null) ? display.getRotation() : 0;
        // Example: width 1080, height 1920, imageWidth 1280. At ROTATION_0 the scale is 1920/1280
        // = 1.5; at 90 or 270 it is 1080/1280 = about 0.84.
        displayScale = (float) width / imageWidth;
        if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
            displayScale = (float) height / imageWidth;
        }
        // Example: a preview width of 1080 with a view width of 1000 gives offsetX = 40, shifting
        // every point 40 px left.
        offsetX = (width - getWidth()) / 2.0f;
        offsetY = (height - getHeight()) / 2.0f;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setDither(true);

        // Nothing is drawn while the view is detached, since getDisplay is null then.
        if (getDisplay() == null || entries == null) return;

        // Uses the same wall clock as the firstMissingTimes stamps, so the difference is in
        // milliseconds.
        long now = System.currentTimeMillis();

        for (BarcodeCacheEntry entry : entries) {

            Syledex.BKPoint[] pts = interpolatedPoints.get(entry.textualData);
            if (pts == null) {
                pts = entry.currentLocation.points;
            }
            Path outline = createOutlinePath(pts);
            // A null outline means there were fewer than four points or none at all, and the entry
            // is skipped.
            if (outline == null) continue;

            if (firstMissingTimes.containsKey(entry.textualData)) {
                long firstMiss = firstMissingTimes.get(entry.textualData);
                long missingTime = now - firstMiss;

                // Example: displayDuration 500, stamped at 1000 and now 1600 gives 600 > 500, so
                // the entry is hidden even while its fade is still running.
                if (missingTime > displayDuration) {
                    // Missing for longer than the disappearance delay: no longer drawn
                    continue;
                } else {
                    // Not expired yet: just normal visibility
                    strokePaint.setColor(entry.isSelected ? selectedColor : unselectedColor);
                    strokePaint.setStrokeWidth(entry.isSelected ? selectedStrokeWidth : unselectedStrokeWidth);
                }
            } else {
                // Never missing, just normal visibility
                strokePaint.setColor(entry.isSelected ? selectedColor : unselectedColor);
            }

            // drawBoundingBoxWithHeader builds its own paints, so the strokePaint settings above
            // do not reach it; continue skips the tight-outline path.
            if (locationType == SyledexARLocationType.BOUNDINGBOX) {
                drawBoundingBoxWithHeader(canvas, entry, resultHistory, entry.isSelected);
                continue;
            } else if (locationType == SyledexARLocationType.TIGHT) {
                // only draw header band+text for ALWAYS mode, or ONSELECTED when selected
                if (headerShowMode == SyledexARHeaderShowMode.ALWAYS) {
                    // In ALWAYS mode, selected and unselected entries both get a band and text in
                    // their own colors.
                    if (entry.isSelected) {
                        drawHeaderBand(canvas, entry, outline, selectedColor, true);
                        drawTightHeaderText(canvas, entry, resultHistory, outline, selectedTextColor);
                    } else {
                        drawHeaderBand(canvas, entry, outline, unselectedColor, false);
                        drawTightHeaderText(canvas, entry, resultHistory, outline, unselectedTextColor);
                    }

                } else if (headerShowMode == SyledexARHeaderShowMode.ONSELECTED &&
                        entry.isSelected) {
                    drawHeaderBand(canvas, entry, outline, selectedColor, true);
                    drawTightHeaderText(canvas, entry, resultHistory, outline, selectedTextColor);
                }

                // The stroke is set after the header calls, so the outline is painted over the
                // band.
                strokePaint.setStrokeWidth(
                        entry.isSelected ? selectedStrokeWidth : unselectedStrokeWidth
                );
                strokePaint.setStyle(Paint.Style.STROKE);
                // Alpha comes from selectedColor for every entry, scaled by the fade. setAlpha
                // after setColor overrides the color's own alpha; for example 255 with entry.alpha
                // 0.5 gives 127.
                int baseAlpha = Color.alpha(selectedColor);
                strokePaint.setAlpha((int)(baseAlpha * entry.alpha));
                canvas.drawPath(outline, strokePaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // A null token removes every pending callback, including cleanupTask and any wipe, so a
        // pending wipe never runs and entries stay until the next call or reset.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Ease-out curve from 0 to 1; for example t = 0.5 gives 1 - 0.5^1.5, about 0.646.
     */
    float easeOut(float t) {
        return (float) (1.0 - Math.pow(1.0f - t, 1.5));
    }

    /**
     * For each drawn entry, starts a new animation when there is no state yet or its target moved
     * more than 0.001 on any coordinate. It then blends the four corners from the start to the
     * target by eased progress and stores the result in interpolatedPoints for drawing and as the
     * next start.
     */
    public void updateInterpolatedLocations(Syledex.Result[] currentResults) {
        long now = System.currentTimeMillis();

        // Create a set of current result barcode values for quick lookup
        Set<String> currentResultValues = new HashSet<>();
        for (Syledex.Result result : currentResults) {
            currentResultValues.add(result.textualData);
        }

        for (BarcodeCacheEntry entry : entries) {
            boolean isNewBarcode = false;
            // State is keyed by text; startAnimations replaces these states for the new entries
            // later in the same draw call.
            LocationAnimationState animState = animationStates.get(entry.textualData);

            // Restart the animation when there is no state yet or the target has moved
            if (animState == null || !pointsEqual(animState.targetPoints, entry.targetLocation.points)) {
                isNewBarcode = true;
            }

            if (isNewBarcode) {
                // Create new animation state
                animState = new LocationAnimationState();

                // Get the current interpolated position as the start point
                Syledex.BKPoint[] startPoints;
                // Starting from the last interpolated corners lets a moving target continue from
                // where it was last drawn instead of jumping.
                if (interpolatedPoints.containsKey(entry.textualData)) {
                    startPoints = interpolatedPoints.get(entry.textualData);
                } else {
                    // Array clone: the array is new but the BKPoint objects are shared with
                    // currentLocation.
                    startPoints = entry.currentLocation.points.clone();
                }

                animState.startPoints = startPoints;
                animState.targetPoints = entry.targetLocation.points.clone();
                animState.startTime = now;
                animState.duration = 20; // Same duration for all barcodes

                // Update animation state
                animationStates.put(entry.textualData, animState);
            }

            // Calculate progress
            float progress = Math.min(1.0f, (now - animState.startTime) / 200f);
            // Progress reaches 1 after 200 ms and is raised to 1 - easingExponent. Example:
            // exponent 0.5 and 50 ms elapsed give 0.25^0.5 = 0.5, halfway; exponent 0 is linear,
            // and exponent 1 gives pow(p, 0) = 1, an immediate jump to the target.
            float easedProgress = (float) Math.pow(progress, 1.0f - easingExponent);
            easeOut(progress);
            Math.min(0.4f, (float)(now - animState.startTime) / animState.duration);

            // Interpolate
            Syledex.BKPoint[] interpolated = new Syledex.BKPoint[4];
            // Reads indices 0 to 3 of both arrays, so both need at least four points.
            for (int i = 0; i < 4; i++) {
                float x = animState.startPoints[i].x +
                        easedProgress * (animState.targetPoints[i].x - animState.startPoints[i].x);
                float y = animState.startPoints[i].y +
                        easedProgress * (animState.targetPoints[i].y - animState.startPoints[i].y);
                interpolated[i] = new Syledex.BKPoint(x, y);
            }

            // Store interpolated points
            interpolatedPoints.put(entry.textualData, interpolated);
        }

        invalidate();
    }

    /**
     * Null or empty input is ignored. A result whose text is already in history has its location
     * written into that stored result; all unseen texts go into one new group. Example: history
     * [[A, B]] and new [B, C] update B in group 0 and append [C]. If a text sits in several
     * groups, the lookup keeps the last group's index.
     */
    private void mergeResultHistory(Syledex.Result[] newResults) {
        if (newResults == null || newResults.length == 0) {
            return;
        }

        Map<String, Integer> textToGroupIndex = new HashMap<>();

        // Build lookup from existing groups
        for (int i = 0; i < resultHistory.size(); i++) {
            for (Syledex.Result r : resultHistory.get(i)) {
                if (r.textualData != null) {
                    textToGroupIndex.put(r.textualData, i);
                }
            }
        }

        List<Syledex.Result> unmatched = new ArrayList<>();

        for (Syledex.Result newResult : newResults) {
            String key = newResult.textualData;
            if (key != null && textToGroupIndex.containsKey(key)) {
                // A result with null text never matches, so it is appended again on every call.
                int groupIndex = textToGroupIndex.get(newResult.textualData);
                Syledex.Result[] group = resultHistory.get(groupIndex); // existing group

                for (int i = 0; i < group.length; i++) {
                    if (newResult.textualData.equals(group[i].textualData)) {
                        // Only the location reference is swapped. The stored result keeps its
                        // other fields, such as extra, from the first sighting, and header text is
                        // built from those.
                        group[i].location = newResult.location;
                        break;
                    }
                }
            } else {
                unmatched.add(newResult);
            }
        }

        if (!unmatched.isEmpty()) {
            resultHistory.add(unmatched.toArray(new Syledex.Result[0]));
        }
    }

    // Animation state of a single barcode location
    private static class LocationAnimationState {
        /**
         * Per-text animation: the corners at startTime, the corners being approached, and a
         * duration.
         */
        Syledex.BKPoint[] targetPoints;
        Syledex.BKPoint[] startPoints;
        long startTime;
        long duration;
    }

    /**
     * Written by updateInterpolatedLocations and startAnimations and removed together with its
     * entry by cleanupTask and removeExpiredEntries.
     */
    private Map<String, LocationAnimationState> animationStates = new HashMap<>();

    private int selectedColor;
    private float selectedStrokeWidth;

    /**
     * Fills a quadrilateral band headerHeight thick along one edge of the code, on the side away
     * from its centroid. The band is stretched half a stroke width past each corner so it covers
     * the outline's ends. The chosen edge index is published through HeaderEdgeHelper.
     */
    private void drawHeaderBand(Canvas canvas,
                                BarcodeCacheEntry entry,
                                Path outlinePath,
                                int color,
                                boolean isSelected) {

        if (firstMissingTimes.containsKey(entry.textualData)) {
            long now = System.currentTimeMillis();
            long firstMiss = firstMissingTimes.get(entry.textualData);
            long missingTime = now - firstMiss;


        }

        // Always use interpolated or fallback to original
        Syledex.BKPoint[] pts = interpolatedPoints.get(entry.textualData);
        if (pts == null) {
            pts = entry.currentLocation.points;
        }
        // Fewer than four corners draws nothing.
        if (pts.length < 4) return;

        // Convert corners to view space
        PointF[] c = new PointF[4];
        for (int i = 0; i < 4; i++) {
            c[i] = toViewPoint(pts[i]);
        }

        int headerEdge = 0;
        // Matrix codes take the edge whose midpoint is highest on screen; for example midpoint y
        // values 100, 150, 200 and 150 pick edge 0.
        if (isMatrixCode(entry)) {
            // 2D code logic: find which edge is at top, draw header perpendicular to that edge
            float minCenterY = Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                float centerY = (c[i].y + c[(i + 1) % 4].y) / 2;
                if (centerY < minCenterY) {
                    minCenterY = centerY;
                    headerEdge = i;
                }
            }

            // Share the header edge through HeaderEdgeHelper
            HeaderEdgeHelper.setHeaderEdge(headerEdge);

        } else {
            // 1D code: Use the same logic as tight mode - 0-1 or 2-3 edges
            float topY12 = (c[0].y + c[1].y) / 2;
            float topY23 = (c[2].y + c[3].y) / 2;

            // Linear codes choose only between edges 0-1 and 2-3; on a tie, edge 2 wins.
            if (topY12 < topY23) {
                // Use edge 0-1 (same as tight mode)
                headerEdge = 0;
            } else {
                // Use edge 2-3 (same as tight mode)
                headerEdge = 2;
            }

            // Share the header edge through HeaderEdgeHelper
            HeaderEdgeHelper.setHeaderEdge(headerEdge);
        }

        // Header band sits on the detected edge
        int nextPoint = (headerEdge + 1) % 4;
        // Edge endpoints in view space; the band's inner side runs along this segment.
        float lx0 = c[headerEdge].x, ly0 = c[headerEdge].y;
        float lx1 = c[nextPoint].x, ly1 = c[nextPoint].y;

        // Extend slightly beyond corners by stroke width
        float dx = lx1 - lx0, dy = ly1 - ly0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float k;
        // k is the fraction of the edge length equal to half the stroke width. Example: stroke 6
        // and length 200 give k = 0.015, which extends each end by 3 px.
        if (isSelected) {
            k = selectedStrokeWidth / (len * 2f);
        } else {
            k = unselectedStrokeWidth / (len * 2f);
        }

        float ex0 = lx0 - dx * k, ey0 = ly0 - dy * k;
        float ex1 = lx1 + dx * k, ey1 = ly1 + dy * k;

        // Calculate normal vector for perpendicular offset

        float nx = -dy / len, ny = dx / len;

        // Determine which side is inside the code (check all corners to find the correct side)
        float centroidX = 0, centroidY = 0;
        // The centroid of the four corners decides which side of the edge is inside the code.
        for (PointF corner : c) {
            centroidX += corner.x;
            centroidY += corner.y;
        }
        centroidX /= 4;
        centroidY /= 4;

        // Check if offset point is closer to centroid (inside)
        float testX = (ex0 + ex1) / 2 + nx * 10;
        float testY = (ey0 + ey1) / 2 + ny * 10;
        float distToCenter = distance(testX, testY, centroidX, centroidY);
        float currentDist = distance((ex0 + ex1) / 2, (ey0 + ey1) / 2, centroidX, centroidY);

        // A point 10 px along the normal that lies closer to the centroid means the normal points
        // inward, so it is flipped to put the band outside the code.
        if (distToCenter < currentDist) {
            nx = -nx;
            ny = -ny;
        }

        // Create quadrilateral band
        float bw = (float) headerHeight, bx = nx * bw, by = ny * bw;
        // Corners of the band in order: the extended edge, then the same edge pushed out by
        // headerHeight.
        Path path = new Path();
        path.moveTo(ex0, ey0);
        path.lineTo(ex1, ey1);
        path.lineTo(ex1 + bx, ey1 + by);
        path.lineTo(ex0 + bx, ey0 + by);
        path.close();
        // As in onDraw, the fill alpha is selectedColor's alpha times the fade, whatever color is
        // passed in.
        int baseAlpha = Color.alpha(selectedColor);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setAlpha((int)(entry.alpha * baseAlpha));
        canvas.drawPath(path, paint);
    }

    private float headerHeight;
    private int unselectedTextColor;
    private int selectedTextColor;
    /**
     * Defaults to 500 ms until the first draw call sets it. It serves as the fade length, the wipe
     * delay, the missing-time limit, the cleanup interval and the cleanup age.
     */
    private int displayDuration = 500;

    /**
     * True for the same reference, or for equal lengths with every coordinate within 0.001. A null
     * element on either side counts as unequal.
     */
    private boolean pointsEqual(Syledex.BKPoint[] a, Syledex.BKPoint[] b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;

        for (int i = 0; i < a.length; i++) {
            if (a[i] == null || b[i] == null) return false;
            if (Math.abs(a[i].x - b[i].x) > 0.001f || Math.abs(a[i].y - b[i].y) > 0.001f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears every visibility flag, then sets it again along with lastDetectedTime for each entry
     * whose text is in results. Texts with no entry get a new one whose current and target
     * location both equal the result's location. cleanupTask and removeExpiredEntries prune by
     * these flags.
     */
    private void updateVisibility(Syledex.Result[] results) {
        // Mark all entries as invisible first
        for (BarcodeCacheEntry entry : entries) {
            entry.isVisible = false;
        }

        // Update visibility for current results
        for (Syledex.Result result : results) {
            boolean found = false;
            for (BarcodeCacheEntry entry : entries) {
                if (entry.textualData.equals(result.textualData)) {
                    entry.isVisible = true;
                    entry.lastDetectedTime = System.currentTimeMillis();
                    found = true;
                    break;
                }
            }

            // If not found, add new entry
            if (!found) {
                // The new entry sets only text, locations and visibility; its other fields keep
                // their defaults.
                BarcodeCacheEntry newEntry = new BarcodeCacheEntry();
                newEntry.textualData = result.textualData;
                newEntry.currentLocation = result.location;
                newEntry.targetLocation = result.location;
                newEntry.isVisible = true;
                entries.add(newEntry);

                Log.d("AnimationDebug", "Added new barcode: " + result.textualData);
            }
        }
    }

    /**
     * Removes entries that are flagged invisible and were last detected more than a fixed 500 ms
     * ago, independent of displayDuration. It also drops their interpolation and animation state
     * so a later sighting starts fresh.
     */
    private void removeExpiredEntries() {
        long now = System.currentTimeMillis();
        Iterator<BarcodeCacheEntry> it = entries.iterator();
        while (it.hasNext()) {
            BarcodeCacheEntry entry = it.next();
            if (!entry.isVisible && (now - entry.lastDetectedTime) > 500) {
                it.remove();
                interpolatedPoints.remove(entry.textualData);
                animationStates.remove(entry.textualData);
            }
        }
    }

    /**
     * Strokes the axis-aligned rectangle around the four mapped corners. In ALWAYS mode, or
     * ONSELECTED when selected, it fills a header bar headerHeight tall above it and centers the
     * formatted text in that bar, sized from the first frame edge and fitted to the bar's width
     * and height.
     */
    private void drawBoundingBoxWithHeader(Canvas canvas, BarcodeCacheEntry entry, ArrayList<Syledex.Result[]> resultHistory, boolean isSelected) {
        if (firstMissingTimes.containsKey(entry.textualData)) {
            long now = System.currentTimeMillis();
            long firstMiss = firstMissingTimes.get(entry.textualData);
            long missingTime = now - firstMiss;

        }

        // Prefer interpolated points, fall back to the current location
        Syledex.BKPoint[] pts = interpolatedPoints.get(entry.textualData);
        // Also falls back when the interpolated array has fewer than four points.
        if (pts == null || pts.length < 4) {
            pts = entry.currentLocation.points;
        }

        PointF[] c = new PointF[4];
        for (int i = 0; i < 4; i++) {
            c[i] = toViewPoint(pts[i]);
        }

        // Find bounding rect
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Example: corners (10,20), (50,18), (52,60), (8,62) give the rectangle from (8,18) to
        // (52,62).
        for (int i = 0; i < 4; i++) {
            if (c[i].x < minX) minX = c[i].x;
            if (c[i].y < minY) minY = c[i].y;
            if (c[i].x > maxX) maxX = c[i].x;
            if (c[i].y > maxY) maxY = c[i].y;
        }

        RectF rect = new RectF(minX, minY, maxX, maxY);

        int color = isSelected ? selectedColor : unselectedColor;
        float strokeWidth = isSelected ? selectedStrokeWidth : unselectedStrokeWidth;
        int textColor = isSelected ? selectedTextColor : unselectedTextColor;
        // The base alpha comes from selectedColor for both states, matching the tight path.
        int baseAlpha = Color.alpha(selectedColor);

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setAlpha((int)(entry.alpha * baseAlpha));

        canvas.drawRect(rect, paint);

        // Draw header band
        if (headerShowMode == SyledexARHeaderShowMode.ALWAYS ||
                (headerShowMode == SyledexARHeaderShowMode.ONSELECTED && isSelected)) {

            float rectWidth = maxX - minX;
            float k;
            if (isSelected) {
                k = selectedStrokeWidth / (rectWidth * 2f) ;
            } else {
                k = unselectedStrokeWidth / (rectWidth * 2f);
            }

            // Equals half the stroke width. Because a stroke is centered on the rectangle's edge,
            // a stroke of 8 puts 4 px on the outside, and the bar extends 4 px past each side to
            // meet it.
            float bandWidth = rectWidth * k;


                // The bar spans from minY - headerHeight down to minY, so it sits directly on top
                // of the box.
                RectF headerRect = new RectF(minX - bandWidth, minY - headerHeight, maxX + bandWidth, minY);

                Paint bgPaint = new Paint();
                bgPaint.setColor(color);
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAntiAlias(true);
                bgPaint.setAlpha((int)(entry.alpha * baseAlpha));

                canvas.drawRect(headerRect, bgPaint);

                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(textColor);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Text alpha uses a full 255 base, not selectedColor's alpha.
                textPaint.setAlpha((int)(entry.alpha * 255));

                // Scale header text proportionally to the length of the first frame edge
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                // Size scales with the first edge against 230 px. Example: a 115 px edge and
                // maxTextSize 40 give 20, clamped between minTextSize and maxTextSize.
                float edgeDx = c[1].x - c[0].x;
                float edgeDy = c[1].y - c[0].y;
                float frameSide = (float) Math.sqrt(edgeDx * edgeDx + edgeDy * edgeDy);
                float referenceSide = 230f;
                float scale = frameSide / referenceSide;
                float dynContentSize = maxTextSize * scale;
                float contentSize = Math.max(minTextSize, Math.min(maxTextSize, dynContentSize));
                textPaint.setTextSize(contentSize);



                // Uses the first history result with a matching text. If there is none, the string
                // stays empty and nothing visible is drawn.
                String barcodeText = "";
                for (Syledex.Result[] resultArray : resultHistory) {
                    for (Syledex.Result resultItem : resultArray) {
                        if (resultItem.textualData != null && resultItem.textualData.equals(entry.textualData)) {
                            barcodeText = getFormattedHeader(resultItem);
                            break;
                        }
                    }
                    if (!barcodeText.isEmpty()) {
                        break;
                    }
                }

                // Fit the text into the header width
                float maxTextWidth = headerRect.width() - headerHorizontalPadding * 2f;
                String textToDraw = ellipsize(barcodeText, textPaint, maxTextWidth);
                // Shrink the text if it is taller than the header allows
                Paint.FontMetrics fm = textPaint.getFontMetrics();
                float fontHeight = fm.descent - fm.ascent;
                float maxFontHeight = headerHeight - headerVerticalPadding * 2f;
                // Example: headerHeight 40 and vertical padding 5 leave 30 px. A font 36 px tall
                // is scaled by 30/36, about 0.83, but never below minTextSize, and the text is
                // then ellipsized again at the new size.
                if (fontHeight > maxFontHeight) {
                    float scaleY = maxFontHeight / fontHeight;
                    textPaint.setTextSize(Math.max(minTextSize, contentSize * scaleY));
                    fm = textPaint.getFontMetrics();
                    fontHeight = fm.descent - fm.ascent; // Update fontHeight after scaling
                    textToDraw = ellipsize(barcodeText, textPaint, maxTextWidth);
                }
                // --- Center text vertically and horizontally in the header rect ---
                float centerX = headerRect.centerX();
                float centerY = headerRect.centerY();
                // Use already recalculated fontHeight and fm from above
                float textY = centerY - (fm.ascent + fm.descent) / 2f;

                canvas.drawText(textToDraw, centerX, textY, textPaint);

        }
    }

    /**
     * Decides whether header bands and text appear for all entries, only the selected one, or
     * none.
     */
    private SyledexARHeaderShowMode headerShowMode;

    /**
     * Draws header text along the same edge that drawHeaderBand picks, just outside the code. The
     * font starts from the edge length against 130 px and shrinks in 0.5 steps until the text fits
     * the edge minus padding. It is then ellipsized and shrunk again for height. Matrix codes
     * rotate the canvas about the edge and clip to the band; linear codes translate to the band's
     * center and rotate there.
     */
    private void drawTightHeaderText(Canvas canvas, BarcodeCacheEntry entry, ArrayList<Syledex.Result[]> resultHistory, Path outlinePath, int textColor) {
        // Prefer interpolated points, fall back to the current location
        Syledex.BKPoint[] pts = interpolatedPoints.get(entry.textualData);
        if (pts == null) {
            pts = entry.currentLocation.points;
        }
        if (pts.length < 4) return;
        PointF[] c = new PointF[4];
        for (int i = 0; i < 4; i++) {
            c[i] = toViewPoint(pts[i]);
        }
        // Use the same header edge logic as drawHeaderBand
// Find the header edge (top edge)
        int headerEdge = 0;
// Now always draw header text for any code type
        if (isMatrixCode(entry)) {
            // 2D code logic - same as drawHeaderBand
            headerEdge = 0;
            float minCenterY = Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                float centerY = (c[i].y + c[(i+1)%4].y) / 2;
                if (centerY < minCenterY) {
                    minCenterY = centerY;
                    headerEdge = i;
                }
            }

        } else {
            // 1D code logic - same as drawHeaderBand
            headerEdge = 0;
            float topY12 = (c[0].y + c[1].y) / 2;
            float topY23 = (c[2].y + c[3].y) / 2;
            if (topY12 < topY23) {
                headerEdge = 0;
            } else {
                headerEdge = 2;
            }

        }
        // In tight mode, use the same header edge logic as drawHeaderBand
        int i = headerEdge;
        int next = (i + 1) % 4;
        PointF p1 = c[i];
        PointF p2 = c[next];
        // Calculate edge dimensions for text sizing based on edge length
        float edgeDx = p2.x - p1.x;
        float edgeDy = p2.y - p1.y;
        // Edge length drives both the font size and the width available for text.
        float edgeLength = (float) Math.sqrt(edgeDx * edgeDx + edgeDy * edgeDy);
        // Calculate rotation angle for the text to follow the edge orientation
        float rotationAngle = (float) Math.toDegrees(Math.atan2(edgeDy, edgeDx));
        // Calculate the centroid of the corners
        float centroidX = 0, centroidY = 0;
        for (PointF corner : c) {
            centroidX += corner.x;
            centroidY += corner.y;
        }
        centroidX /= 4;
        centroidY /= 4;
        // Unit normal of the edge, flipped below so that it points away from the code.
        float edgeNormalX = -edgeDy / edgeLength;
        float edgeNormalY = edgeDx / edgeLength;
        // Check if offset should be inside or outside the frame (matching drawHeaderBand logic)
        float edgeCenterX = (p1.x + p2.x) / 2;
        float edgeCenterY = (p1.y + p2.y) / 2;
        float insideOffsetX = edgeCenterX + edgeNormalX * 10;
        float insideOffsetY = edgeCenterY + edgeNormalY * 10; // 10px offset to test
        // Calculate distances from centroid for both inside and outside offsets
        float insideDistToCenter = distance(insideOffsetX, insideOffsetY, centroidX, centroidY);
        float outsideDistToCenter = distance(edgeCenterX, edgeCenterY, centroidX, centroidY);
        // Point the normal away from the centroid
        if (insideDistToCenter < outsideDistToCenter) {
            edgeNormalX = -edgeNormalX;
            edgeNormalY = -edgeNormalY;
        }
// Dynamic text sizing based on the edge length
        float rawFontSize = maxTextSize * (edgeLength / 130f);
        float finFontSize = Math.max(minTextSize, Math.min(maxTextSize, rawFontSize));
        Paint fontSize = new Paint(Paint.ANTI_ALIAS_FLAG);
        fontSize.setColor(textColor);
        fontSize.setTextSize(finFontSize);
        fontSize.setTextAlign(Paint.Align.CENTER);
        fontSize.setAlpha((int) (entry.alpha * 255));
// Get barcode text
        String barcodeText = "";
        for (Syledex.Result[] resultArray : resultHistory) {
            for (Syledex.Result resultItem : resultArray) {
                if (resultItem.textualData != null && resultItem.textualData.equals(entry.textualData)) {
                    barcodeText = getFormattedHeader(resultItem);
                    break;
                }
            }
            if (!barcodeText.isEmpty()) {
                break;
            }
        }
// Shrink the font until the text fits the edge length with padding
// Dynamically scale font size to fit header max height
        float maxFontHeight = headerHeight - headerVerticalPadding * 2f;
        // Steps down 0.5 at a time until the width fits or the size reaches minTextSize; text that
        // is still too wide is ellipsized next.
        while (fontSize.measureText(barcodeText) > (edgeLength - headerHorizontalPadding * 2f) && finFontSize > minTextSize) {
            finFontSize -= 0.5f;
            fontSize.setTextSize(finFontSize);

        }
        // Ellipsize if text is too long for the edge
        float maxTextWidth = edgeLength - headerHorizontalPadding * 2f;
        String textToDraw = ellipsize(barcodeText, fontSize, maxTextWidth);
        Paint.FontMetrics fm = fontSize.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;
        // After a height shrink the smaller font may fit more characters, so the text is
        // ellipsized again.
        if (fontHeight > maxFontHeight) {
            float scale = maxFontHeight / fontHeight;
            fontSize.setTextSize(Math.max(minTextSize, finFontSize * scale));
            fm = fontSize.getFontMetrics();
            fontHeight = fm.descent - fm.ascent;
            textToDraw = ellipsize(barcodeText, fontSize, edgeLength - headerHorizontalPadding * 2f);
        }
// Create the band geometry
        Path path = new Path();
        // Band outline along the edge, headerHeight deep; it is used only as the clip for matrix
        // codes.
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p2.x + edgeNormalX * headerHeight, p2.y + edgeNormalY * headerHeight);
        path.lineTo(p1.x + edgeNormalX * headerHeight, p1.y + edgeNormalY * headerHeight);
        path.close();

// --- Calculate band center and text vertical offset for proper positioning ---
        float textCenterX = (p1.x + p2.x) / 2f;
        float textCenterY = (p1.y + p2.y) / 2f + (edgeNormalY * (float)headerHeight) / 2f;
        // Calculate the baseline offset to center the text vertically
        float textHeight = fm.descent - fm.ascent;
        // Half the text height minus the descent; with ascent -28 and descent 8 that is 18 - 8 =
        // 10, the same centering as in the bounding-box header.
        float baselineOffset = (textHeight / 2f) - fm.descent;
// Calculate text position for non-matrix codes (horizontal alignment with edge midpoint)
        float edgeMidX = (p1.x + p1.x + edgeNormalX * headerHeight + p2.x + p2.x + edgeNormalX * headerHeight) / 4f;
        float edgeMidY = (p1.y + p1.y + edgeNormalY * headerHeight + p2.y + p2.y + edgeNormalY * headerHeight) / 4f;
// Calculate rotation angle for non-matrix codes
        float edgeAngle = (float) Math.toDegrees(Math.atan2(
                (p2.y + p2.y + edgeNormalY * headerHeight) / 2f - edgeMidY,
                (p2.x + p2.x + edgeNormalX * headerHeight) / 2f - edgeMidX));

// For text size dependent drawing (use center of header band for alignment)
        Paint textDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
        textDraw.setColor(Color.BLACK);
        textDraw.setTextSize(28);
        textDraw.setTextAlign(Paint.Align.CENTER);
        // Taken from the fitted paint, so it reflects any shrinking. The value (descent +
        // ascent)/2 is negative, and subtracting it lowers the baseline to center the text on the
        // origin.
        Paint.FontMetrics rotatedBandFm = fontSize.getFontMetrics();
        float rotatedBandBaselineOffset = (rotatedBandFm.descent + rotatedBandFm.ascent) / 2f;

        if (isMatrixCode(entry)) {
            canvas.save();
            canvas.clipPath(path);
            // Rotates about the edge midpoint so the text runs parallel to the chosen edge; the
            // clip keeps it inside the band.
            canvas.rotate(rotationAngle, textCenterX, edgeCenterY);
            canvas.drawText(textToDraw, textCenterX, textCenterY + baselineOffset, fontSize);
            canvas.restore();
        } else {
            canvas.save();
            canvas.translate(edgeMidX, edgeMidY);
            canvas.rotate(edgeAngle);
            canvas.drawText(textToDraw, 0, -rotatedBandBaselineOffset, fontSize);
            canvas.restore();
        }

    }

    // Utility to ellipsize long strings
    private String ellipsize(String text, Paint paint, float maxWidth) {
        if (paint.measureText(text) <= maxWidth) return text;
        String ellipsis = "...";
        float ellipsisWidth = paint.measureText(ellipsis);
        int end = text.length();
        while (end > 0 && paint.measureText(text.substring(0, end)) + ellipsisWidth > maxWidth) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    /**
     * Maintains the visibility flags used for pruning; drawResultsLocationsAR does not call it.
     */
    public void onBarcodesDetected(Syledex.Result[] results) {
        // 1. Update visibility and add new entries
        updateVisibility(results);

        // 2. Remove expired entries
        removeExpiredEntries();
    }

    /**
     * Fills headerFormat: [barcode_type] and [barcode_text] come from the result, and other
     * bracketed keys come from result.extra. A placeholder with no matching key is removed
     * together with the non-space text touching it and the word before it. Example:
     * "[barcode_type] [barcode_text] Lot: [lot]" with type QR, text ABC and no lot key gives "QR
     * ABC".
     */
    public String getFormattedHeader(Syledex.Result result) {
        if (result == null || headerFormat == null) return "";

        String header = headerFormat.replace("[barcode_type]", result.barcodeTypeName != null ? result.barcodeTypeName : "")
                .replace("[barcode_text]", result.textualData != null ? result.textualData : "");

        // Find all [key] patterns
        Set<String> allKeys = new HashSet<>();
        // Keys are collected from the raw format, so the two built-in placeholders are filtered
        // out by name.
        Matcher matcher = Pattern.compile("\\[([^\\]]+)\\]").matcher(headerFormat);
        while (matcher.find()) {
            String key = matcher.group(1);
            if (!"barcode_type".equals(key) && !"barcode_text".equals(key)) {
                allKeys.add(key);
            }
        }

        // Collect data keys
        Set<String> dataKeys = new HashSet<>();
        if (result.extra != null) {
            for (Syledex.BKKeyValue kv : result.extra) {
                if (kv != null && kv.key != null) {
                    dataKeys.add(kv.key);
                }
            }
        }

        // Remove missing keys
        for (String key : allKeys) {
            if (!dataKeys.contains(key)) {
                // Pattern.quote keeps regex characters in a key literal; the match covers the
                // non-space run before the placeholder, any spaces, the placeholder and the
                // non-space run after it.
                String pattern = "[^\\s]*\\s*\\[" + Pattern.quote(key) + "\\][^\\s]*";
                header = header.replaceAll(pattern, "").trim();
            }
        }

        // Replace found data keys
        if (result.extra != null) {
            for (Syledex.BKKeyValue kv : result.extra) {
                if (kv != null && kv.key != null && kv.value != null) {
                    // Plain text replacement, so each occurrence of the placeholder gets the
                    // value; a key listed twice ends with the first value.
                    header = header.replace("[" + kv.key + "]", kv.value);
                }
            }
        }

        // Normalize spaces
        return header.replaceAll("\\s+", " ").trim();
    }

    /**
     * Controls the progress exponent in updateInterpolatedLocations: 0 is linear, larger values
     * approach faster, and 1 snaps to the target.
     */
    private float easingExponent;

    private float headerVerticalPadding;
    private float headerHorizontalPadding;

    /**
     * Bounds for every computed header font size.
     */
    private float minTextSize;
    private float maxTextSize;
    private SyledexARLocationType locationType;
    private String headerFormat;

    /**
     * Every displayDuration while attached, removes entries flagged invisible that were last
     * detected longer than displayDuration ago, drops their interpolation and animation state, and
     * reposts itself. Returning early when detached ends the cycle until onAttachedToWindow posts
     * it again.
     */
    private final Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            if (!attached)
                return;
            long now = System.currentTimeMillis();
            Iterator<BarcodeCacheEntry> it = entries.iterator();
            while (it.hasNext()) {
                BarcodeCacheEntry entry = it.next();
                if (!entry.isVisible && (now - entry.lastDetectedTime) > displayDuration) {
                    it.remove();
                    interpolatedPoints.remove(entry.textualData);
                    animationStates.remove(entry.textualData);
                }
            }
            invalidate();
            handler.postDelayed(this, displayDuration);
        }
    };

    /**
     * Grows with every text passed to drawResultsLocationsAR.
     */
    Set<String> detectedValues = new HashSet<>();
    /**
     * Clears only the drawn entries and their interpolations. Animation states, missing stamps,
     * result history, running fades and any pending wipe are left as they are.
     */
    public void reset() {

        entries.clear();

        interpolatedPoints.clear();

        invalidate();
    }

    float pendingOffset = 0.0f;

    /**
     * Euclidean distance, used for the inside/outside test on header edges.
     */
    private float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }



    /**
     * Maps an image point to view space for the current rotation, scaling and then subtracting the
     * centering offsets. createOutlinePath uses the same formulas, so both must change together.
     * Example at ROTATION_0: imageHeight 720, point (100, 200), scale 1.5 and no offsets give
     * (780, 150).
     */
    private PointF toViewPoint(Syledex.BKPoint point) {
        switch (displayRotation) {
            case Surface.ROTATION_90:
                return new PointF(
                        point.x * displayScale - offsetX,
                        point.y * displayScale - offsetY
                );
            case Surface.ROTATION_180:
                return new PointF(
                        point.y * displayScale - offsetX,
                        (imageWidth - point.x) * displayScale - offsetY
                );
            case Surface.ROTATION_270:
                return new PointF(
                        (imageWidth - point.x) * displayScale - offsetX,
                        (imageHeight - point.y) * displayScale - offsetY
                );
            case Surface.ROTATION_0:
            default:
                return new PointF(
                        (imageHeight - point.y) * displayScale - offsetX,
                        point.x * displayScale - offsetY
                );
        }
    }

    /**
     * Matching is by substring and is case-sensitive. A null type counts as linear and gets the
     * 0-1 or 2-3 edge choice.
     */
    private boolean isMatrixCode(BarcodeCacheEntry entry) {
        String type = entry.barcodeType;
        if (type == null) return false;
        return type.contains("Aztec") ||
                type.contains("Aztec Compact") ||
                type.contains("QR") ||
                type.contains("QR Micro") ||
                type.contains("PDF 417") ||
                type.contains("PDF 417 Micro") ||
                type.contains("Data Matrix") ||
                type.contains("Dotcode") ||
                type.contains("MaxiCode");
    }

    /**
     * Builds a closed path through every point, not just four, using the same mapping as
     * toViewPoint. Null or fewer than four points gives null, which onDraw treats as nothing to
     * draw.
     */
    private Path createOutlinePath(Syledex.BKPoint[] points) {
        if (points == null || points.length < 4) return null;
        Path path = new Path();
        for (int i = 0; i < points.length; i++) {
            float x, y;
            switch (displayRotation) {
                case Surface.ROTATION_90:
                    x = points[i].x * displayScale - offsetX;
                    y = points[i].y * displayScale - offsetY;
                    break;
                case Surface.ROTATION_180:
                    x = points[i].y * displayScale - offsetX;
                    y = (imageWidth - points[i].x) * displayScale - offsetY;
                    break;
                case Surface.ROTATION_270:
                    x = (imageWidth - points[i].x) * displayScale - offsetX;
                    y = (imageHeight - points[i].y) * displayScale - offsetY;
                    break;
                case Surface.ROTATION_0:
                default:
                    x = (imageHeight - points[i].y) * displayScale - offsetX;
                    y = points[i].x * displayScale - offsetY;
                    break;
            }
            if (i == 0) {
                path.moveTo(x, y);
            }
            path.lineTo(x, y);
        }
        path.close();
        return path;
    }

    /**
     * Gives each new entry a fresh animation from its last drawn corners, or from its
     * currentLocation, toward its target array, held by reference. On the next update, pointsEqual
     * sees the same array and returns true at once, so the state is kept and progress counts from
     * this call's time.
     */
    private void startAnimations(List<BarcodeCacheEntry> currentEntries, float easingExponent, Syledex.Result[] currentResults) {
        long now = System.currentTimeMillis();

        for (BarcodeCacheEntry entry : currentEntries) {
            Syledex.BKPoint[] startPoints = interpolatedPoints.get(entry.textualData);

            if (startPoints == null) {
                startPoints = entry.currentLocation.points;
            }

            LocationAnimationState anim = new LocationAnimationState();
            anim.startPoints = copyPoints(startPoints);
            anim.targetPoints = entry.targetLocation.points;
            anim.startTime = now;
            anim.duration = 300;

            animationStates.put(entry.textualData, anim);
        }

    }


    /**
     * Deep copy with new BKPoint objects, so later changes to the source points do not move the
     * animation's start.
     */
    private Syledex.BKPoint[] copyPoints(Syledex.BKPoint[] points) {
        if (points == null) return null;
        Syledex.BKPoint[] copy = new Syledex.BKPoint[points.length];
        for (int i = 0; i < points.length; i++) {
            copy[i] = new Syledex.BKPoint(points[i].x, points[i].y);
        }
        return copy;
    }
}
