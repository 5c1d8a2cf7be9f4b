/*
 * Each overlay view is created lazily on first use and then kept, so later add calls only reattach
 * it and remove calls detach it without losing its styling. Every method that touches views goes
 * through onMain, which runs inline on the main thread and otherwise posts to a main-looper
 * Handler. attach skips views that already have a parent, so add calls repeated on every frame are
 * harmless. The ROI getters read the cached view directly and return 0 before it exists. Non-AR
 * locations use the nested LocationsView with a fade, while AR drawing is handed to
 * LocationAROverlay.
 */
package com.syledex.overlaymanager;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syledex.BarcodeCacheEntry;
import com.syledex.R;
import com.syledex.Syledex;
import com.syledex.enums.SyledexARHeaderShowMode;
import com.syledex.enums.SyledexARLocationType;
import com.syledex.feedback.AnimationAdapter;

import java.util.List;

/**
 * Hosts the overlays of the camera preview in the given parent: the region of interest with its
 * scanning indicator (RegionOverlayView), the AR locations (LocationAROverlay), the locations of
 * non-AR results and the "no active decoders" text. SyledexView calls it from the camera thread on
 * every frame, so all view work runs on the main thread and no view is added twice.
 */
public class BKDOverlayManager {

    /**
     * How long the non-AR result locations stay before they have faded out.
     */
    private static final long LOCATION_FADE_MS = 1000L;

    private final ViewGroup parent;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created on first use and kept after detach, so reattaching shows the same view with its last
     * style.
     */
    private RegionOverlayView roiOverlay;
    private LocationAROverlay arOverlay;
    private LocationsView locationsView;
    private TextView noActiveDecodersText;

    public BKDOverlayManager(ViewGroup parent) {
        this.parent = parent;
    }

    /**
     * Runs the work at once on the main thread, otherwise posts it there.
     */
    private void onMain(Runnable work) {
        // Looper.myLooper() is null on threads without a looper; those calls fall through to
        // posting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            // Posted work runs after this method returns. A caller on the camera thread cannot
            // rely on a view being attached or styled yet when the call comes back, but posts run
            // in order.
            mainHandler.post(work);
        }
    }

    private void attach(View view) {
        // Only a parentless view is added. This avoids the IllegalStateException addView throws
        // for a child that already has a parent, and it leaves alone a view that sits under
        // another group.
        if (view.getParent() == null) {
            parent.addView(view);
        }
    }

    private void detach(View view) {
        // Null-safe, so a remove before the matching add does nothing. A view under a different
        // parent is not touched.
        if (view != null && view.getParent() == parent) {
            parent.removeView(view);
        }
    }

    public void addROIOverlay(Syledex.BKRect region, int lineColor, float lineWidth, int overlayBackgroundColor,
                              float cornerRadius, int singleLineScan, int indicatorColor, float indicatorWidth,
                              int indicatorAnimation, boolean active, boolean indicatorAlwaysVisible) {
        onMain(() -> {
            // Only the first call builds the view; later calls reuse it and only restyle it.
            if (roiOverlay == null) {
                roiOverlay = new RegionOverlayView(parent);
            }
            attach(roiOverlay);
            styleROI(region, lineColor, lineWidth, overlayBackgroundColor, cornerRadius, singleLineScan,
                    indicatorColor, indicatorWidth, indicatorAnimation, active, indicatorAlwaysVisible);
        });
    }

    /**
     * Restyles the region of interest when it is shown; active false draws it in the paused style.
     */
    public void updateROIOverlay(Syledex.BKRect region, int lineColor, float lineWidth, int overlayBackgroundColor,
                                 float cornerRadius, int singleLineScan, int indicatorColor, float indicatorWidth,
                                 int indicatorAnimation, boolean active, boolean indicatorAlwaysVisible) {
        onMain(() -> {
            // Only an attached overlay is restyled. After removeROIOverlay, updates are dropped
            // until addROIOverlay attaches the view again.
            if (roiOverlay != null && roiOverlay.getParent() != null) {
                styleROI(region, lineColor, lineWidth, overlayBackgroundColor, cornerRadius, singleLineScan,
                        indicatorColor, indicatorWidth, indicatorAnimation, active, indicatorAlwaysVisible);
            }
        });
    }

    /**
     * Must run on the main thread with roiOverlay non-null; both callers ensure this. The method
     * sets the frame style, then the region and indicator, then invalidates so the next draw uses
     * both.
     */
    private void styleROI(Syledex.BKRect region, int lineColor, float lineWidth, int overlayBackgroundColor,
                          float cornerRadius, int singleLineScan, int indicatorColor, float indicatorWidth,
                          int indicatorAnimation, boolean active, boolean indicatorAlwaysVisible) {
        roiOverlay.setFrameStyle(lineColor, lineWidth, overlayBackgroundColor, cornerRadius, active, indicatorAlwaysVisible);
        roiOverlay.updateRegion(region, singleLineScan, indicatorAnimation, indicatorColor, indicatorWidth, active, indicatorAlwaysVisible);
        roiOverlay.invalidate();
    }

    public void removeROIOverlay() {
        onMain(() -> detach(roiOverlay));
    }

    public int getROIActiveLineColor() {
        // Read on the calling thread without switching to the main thread. Before the first
        // addROIOverlay has run, including one still posted, the getters return 0.
        return roiOverlay != null ? roiOverlay.getBorderColor() : 0;
    }

    public float getROIActiveLineWidth() {
        return roiOverlay != null ? roiOverlay.getBorderWidth() : 0f;
    }

    public int getROIActiveOverlayBackgroundColor() {
        return roiOverlay != null ? roiOverlay.getMaskColor() : 0;
    }

    /**
     * Overlay for the locations of non-AR results (drawResultsLocations).
     */
    public void addLocationOverlay() {
        onMain(() -> {
            if (locationsView == null) {
                locationsView = new LocationsView(parent);
            }
            attach(locationsView);
        });
    }

    /**
     * Overlay for the AR locations (drawResultsLocationsAR, updateLocations).
     */
    public void addLocationCacheOverlay() {
        onMain(() -> {
            if (arOverlay == null) {
                arOverlay = new LocationAROverlay(parent);
            }
            attach(arOverlay);
        });
    }

    public void removeLocationOverlay() {
        onMain(() -> {
            // Stops any fade still running before the view leaves the parent. Both location
            // overlays are detached together, while each add method reattaches only its own view.
            if (locationsView != null) {
                locationsView.clearAnimation();
            }
            detach(locationsView);
            detach(arOverlay);
        });
    }

    public void reset() {
        onMain(() -> {
            // Views stay attached: the AR overlay resets its own state, and LocationsView is given
            // nothing to draw.
            if (arOverlay != null) {
                arOverlay.reset();
            }
            if (locationsView != null) {
                // Removing the filled-after fade returns the view to full opacity for the next
                // drawing.
                locationsView.clearAnimation();
                // Null locations and a zero image size make onDraw return at once, so the old
                // shapes disappear.
                locationsView.show(0, 0, 0, 0, null, 0, 0f);
            }
        });
    }

    public void updateLocations(Syledex.Result[] results) {
        // A null array returns before anything is posted. Updates arriving before the AR overlay
        // exists are dropped on the main thread.
        if (results == null) return;
        onMain(() -> {
            if (arOverlay != null) {
                arOverlay.updateInterpolatedLocations(results);
            }
        });
    }

    /**
     * Draws the locations of non-AR results and fades them out. The listener's onAnimationStart
     * fires when the fade starts.
     */
    public void drawResultsLocations(int imageWidth, int imageHeight, int viewWidth, int viewHeight,
                                     Syledex.BKLocation[] locations, int color, float lineWidth,
                                     AnimationAdapter listener) {
        onMain(() -> {
            // Creates and attaches the view itself, so an earlier addLocationOverlay is not
            // required.
            if (locationsView == null) {
                locationsView = new LocationsView(parent);
            }
            attach(locationsView);
            // show stores the geometry and invalidates. The fade below then starts from full
            // opacity.
            locationsView.show(imageWidth, imageHeight, viewWidth, viewHeight, locations, color, lineWidth);
            Animation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(LOCATION_FADE_MS);
            // With fill-after, the view stays at alpha 0 once the fade ends, so shapes stay hidden
            // until reset or the next call.
            fade.setFillAfter(true);
            if (listener != null) {
                fade.setAnimationListener(listener);
            }
            // Starting a new animation replaces a fade still running, so each new result restarts
            // the one-second fade.
            locationsView.startAnimation(fade);
        });
    }

    public void drawResultsLocationsAR(int imageWidth, int imageHeight, int viewWidth, int viewHeight,
                                       List<BarcodeCacheEntry> entries, Syledex.Result[] results,
                                       int unselectedColor, float unselectedWidth, AnimationAdapter listener,
                                       int durationMs, int selectedColor, int selectedTextColor,
                                       int unselectedTextColor, SyledexARHeaderShowMode headerShowMode,
                                       float selectedWidth, float headerHeight, float minTextHeight,
                                       float maxTextHeight, float verticalTextMargin, float horizontalTextMargin,
                                       SyledexARLocationType locationType, float transitionSpeed,
                                       SyledexAROverlayRefresh refresh, String headerFormat) {
        onMain(() -> {
            // Every argument is passed unchanged to LocationAROverlay.drawResultsLocationsAR on
            // the main thread.
            if (arOverlay == null) {
                arOverlay = new LocationAROverlay(parent);
            }
            arOverlay.drawResultsLocationsAR(imageWidth, imageHeight, viewWidth, viewHeight, entries, results,
                    unselectedColor, unselectedWidth, listener, durationMs, selectedColor, selectedTextColor,
                    unselectedTextColor, headerShowMode, selectedWidth, headerHeight, minTextHeight, maxTextHeight,
                    verticalTextMargin, horizontalTextMargin, locationType, transitionSpeed, refresh, headerFormat);
        });
    }

    public void addNoActiveDecodersText() {
        onMain(() -> {
            if (noActiveDecodersText == null) {
                // Built once from the parent's context. The FrameLayout params with CENTER gravity
                // centre the text when the parent is a FrameLayout.
                noActiveDecodersText = new TextView(parent.getContext());
                noActiveDecodersText.setText(R.string.bkd_no_active_decoders);
                noActiveDecodersText.setTextColor(Color.WHITE);
                noActiveDecodersText.setGravity(Gravity.CENTER);
                noActiveDecodersText.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
            }
            attach(noActiveDecodersText);
        });
    }

    public void removeNoActiveDecodersText() {
        // Detaches the text but keeps it, so the next add reuses the same TextView.
        onMain(() -> detach(noActiveDecodersText));
    }

    /**
     * Strokes result locations, mapped from image to view coordinates as LocationAROverlay does.
     */
    @SuppressLint("ViewConstructor")
    private static class LocationsView extends View {

        /**
         * Created once with anti-aliasing. show only changes its colour and width.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A single Path is reset and reused for every location, so onDraw allocates nothing per
         * frame.
         */
        private final Path path = new Path();
        /**
         * The values last passed to show; onDraw reads them on every redraw until show is called
         * again.
         */
        private Syledex.BKLocation[] locations;
        private int imageWidth;
        private int imageHeight;
        private int viewWidth;
        private int viewHeight;

        LocationsView(ViewGroup parent) {
            super(parent.getContext());
            // Covers the whole parent, so view coordinates match the preview area.
            setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // Stroke style draws outlines only, leaving the preview visible inside each shape.
            paint.setStyle(Paint.Style.STROKE);
        }

        void show(int imageWidth, int imageHeight, int viewWidth, int viewHeight,
                  Syledex.BKLocation[] locations, int color, float lineWidth) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.locations = locations;
            paint.setColor(color);
            paint.setStrokeWidth(lineWidth);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The zero-size check also guards the divisions by imageWidth below. reset relies on
            // this early return.
            if (locations == null || imageWidth <= 0 || imageHeight <= 0) return;
            Display display = getDisplay();
            // A view that is not attached has no display, and rotation 0 is then assumed.
            int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;
            // In rotation 0 or 180 the image's width runs along the view's height, so the scale is
            // taken from viewHeight. Example: a 1280-wide image in a 1920-high view gives a scale
            // of 1.5.
            float scale = (float) viewWidth / imageWidth;
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                scale = (float) viewHeight / imageWidth;
            }
            // Centres the scaled preview, whose size is viewWidth by viewHeight, on this view.
            // Example: 1200 against a 1080-wide view gives offsetX 60, so every point moves 60 to
            // the left.
            float offsetX = (viewWidth - getWidth()) / 2f;
            float offsetY = (viewHeight - getHeight()) / 2f;
            for (Syledex.BKLocation location : locations) {
                // Locations that are null or have no points are skipped, so a partly filled array
                // still draws.
                if (location == null || location.points == null || location.points.length == 0) continue;
                path.reset();
                for (int i = 0; i < location.points.length; i++) {
                    Syledex.BKPoint p = location.points[i];
                    float x;
                    float y;
                    // Each rotation maps the image point onto screen axes before scaling. In
                    // rotation 0, image y is mirrored across imageHeight to become x, and image x
                    // becomes y.
                    switch (rotation) {
                        case Surface.ROTATION_90:
                            x = p.x * scale - offsetX;
                            y = p.y * scale - offsetY;
                            break;
                        case Surface.ROTATION_180:
                            x = p.y * scale - offsetX;
                            y = (imageWidth - p.x) * scale - offsetY;
                            break;
                        case Surface.ROTATION_270:
                            x = (imageWidth - p.x) * scale - offsetX;
                            y = (imageHeight - p.y) * scale - offsetY;
                            break;
                        case Surface.ROTATION_0:
                        default:
                            x = (imageHeight - p.y) * scale - offsetX;
                            y = p.x * scale - offsetY;
                    }
                    if (i == 0) {
                        // The first point starts the outline; later points add edges, and close
                        // joins the last point back to the first.
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }
}
