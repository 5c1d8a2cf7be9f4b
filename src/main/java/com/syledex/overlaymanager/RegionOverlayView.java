/*
 * Draws a dimming mask over the whole view except for a rounded rectangle, a border around that
 * rectangle, and an optional scan line through its centre whose alpha can pulse. The rectangle is
 * given in percentages of the view size. updateRegion stores the region, the scan line style and
 * the pulse mode. setFrameStyle stores the border, the mask colour, the radius and the visibility
 * flags. onDraw turns the percentages into pixels in the shared corner Points, which drawMask then
 * reads, so the corners must be computed before the mask is drawn. The pulse animator is built by
 * updateRegion, started on attach and cancelled on detach.
 */
package com.syledex.overlaymanager;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.syledex.Syledex;

@SuppressLint("ViewConstructor")
class RegionOverlayView extends View {

    /**
     * Left, top, width and height in percent of this view's size; null until updateRegion is
     * called, and nothing is drawn while it is null.
     */
    private Syledex.BKRect region;
    /**
     * The four corners are reused and recomputed in pixels on every onDraw rather than allocated
     * per frame.
     */
    private final Point topLeft;
    private final Point topRight;
    private final Point bottomRight;
    private final Point bottomLeft;
    private final Path maskPath;
    private final Paint borderPaint;
    private final Paint scanLinePaint;
    private final Paint maskPaint;
    private float cornerRadius;
    private boolean active;
    private boolean indicatorAlwaysVisible;
    /**
     * 1 pulses the scan line every 500 ms and 2 every 250 ms; other values build no animator in
     * startPulse.
     */
    private int animationMode;
    private ObjectAnimator pulseAnimator;
    /**
     * 1 and 2 select which axis the scan line runs along; any other value draws no line.
     */
    private int scanDirection;

    /**
     * The parent supplies only the context; MATCH_PARENT makes the view fill its container, so the
     * percentages map onto the container's size.
     */
    RegionOverlayView(ViewGroup parent) {
        super(parent.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Initialize points
        topLeft = new Point();
        topRight = new Point();
        bottomRight = new Point();
        bottomLeft = new Point();

        // Initialize paints
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);

        scanLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scanLinePaint.setStyle(Paint.Style.STROKE);

        maskPath = new Path();
        // With the winding rule, the outer clockwise rectangle and the inner counter-clockwise one
        // cancel each other, so the inner area has winding zero and is left unfilled, which makes
        // a hole.
        maskPath.setFillType(Path.FillType.WINDING);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Animates the scan line paint's alpha from 0 up to initialVisible and back, forever; the
     * custom property calls invalidate on each step so every frame redraws with the new alpha.
     */
    private void startPulse(int initialVisible) {
        Property<Paint, Integer> alphaProp = new Property<Paint, Integer>(Integer.class, "alpha") {
            @Override
            public Integer get(Paint paint) { return paint.getAlpha(); }
            @Override
            public void set(Paint paint, Integer value) {
                paint.setAlpha(value);
                invalidate();
            }
        };

        if (animationMode == 1) {
            // alpha 0 ↔ initialVisible, 500 ms, repeating back and forth
            pulseAnimator = ObjectAnimator.ofInt(scanLinePaint, alphaProp, 0, initialVisible);
            pulseAnimator.setDuration(500L);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        } else if (animationMode == 2) {
            // alpha 0 ↔ initialVisible, 250 ms, repeating back and forth
            pulseAnimator = ObjectAnimator.ofInt(scanLinePaint, alphaProp, 0, initialVisible);
            pulseAnimator.setDuration(250L);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
    }

    private void drawMask(Canvas canvas) {
        // The path is rebuilt each frame because the view size and the corners can change between
        // draws.
        maskPath.reset();

        // Outer rectangle (full screen)
        maskPath.moveTo(0, 0);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);

        // Inner rectangle (with rounded corners, counter-clockwise)
        maskPath.moveTo(topLeft.x, topLeft.y);
        maskPath.addRoundRect(
                topLeft.x,
                topLeft.y,
                bottomRight.x,
                bottomRight.y,
                cornerRadius,
                cornerRadius,
                Path.Direction.CCW
        );

        canvas.drawPath(maskPath, maskPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pulseAnimator != null) {
            pulseAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // getDisplay is null while the view is not attached to a window.
        if (getDisplay() == null || region == null) return;

        int screenWidth = getWidth();
        int screenHeight = getHeight();

        // Region values are percentages of the view size
        topLeft.x = Math.round(region.left / 100.0F * screenWidth);
        topLeft.y = Math.round(region.top / 100.0F * screenHeight);
        topRight.x = Math.round((region.left + region.width) / 100.0F * screenWidth);
        topRight.y = Math.round(region.top / 100.0F * screenHeight);
        bottomRight.x = Math.round((region.left + region.width) / 100.0F * screenWidth);
        bottomRight.y = Math.round((region.top + region.height) / 100.0F * screenHeight);
        bottomLeft.x = Math.round(region.left / 100.0F * screenWidth);
        bottomLeft.y = Math.round((region.top + region.height) / 100.0F * screenHeight);

        // Draw the mask (area outside the region)
        drawMask(canvas);

        // Draw border
        canvas.drawRoundRect(
                topLeft.x,
                topLeft.y,
                bottomRight.x,
                bottomRight.y,
                cornerRadius,
                cornerRadius,
                borderPaint
        );

        // The same scanDirection gives perpendicular lines in portrait and landscape; other
        // orientation values draw no line.
        int orientation = getResources().getConfiguration().orientation;

        // Scan line through the middle of the region; its direction depends on scan direction and orientation
        if (scanDirection == 2) {
            // The line is drawn only while the frame is active or the indicator is set always
            // visible, whatever the pulse state.
            if (active || indicatorAlwaysVisible) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait → horizontal line
                    int centerY = (topLeft.y + bottomLeft.y) / 2;
                    canvas.drawLine(topLeft.x, centerY, topRight.x, centerY, scanLinePaint);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape → vertical line
                    int centerX = (topLeft.x + topRight.x) / 2;
                    canvas.drawLine(centerX, topLeft.y, centerX, bottomLeft.y, scanLinePaint);
                }
            }
        } else if (scanDirection == 1) {
            if (active || indicatorAlwaysVisible) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait → vertical line
                    int centerX = (topLeft.x + topRight.x) / 2;
                    canvas.drawLine(centerX, topLeft.y, centerX, bottomLeft.y, scanLinePaint);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape → horizontal line
                    int centerY = (topLeft.y + bottomLeft.y) / 2;
                    canvas.drawLine(topLeft.x, centerY, topRight.x, centerY, scanLinePaint);
                }
            }
        }
    }

    void updateRegion(Syledex.BKRect rect,
                      int scanDirection,
                      int animationMode,
                      int scanLineColor,
                      float scanLineWidth,
                      boolean show,
                      boolean indicatorAlwaysVisible) {
        // Nothing here requests a redraw except in the pulsing branch; the new region and style
        // otherwise appear on the next onDraw.
        this.region = rect;
        this.scanDirection = scanDirection;

        // Update scan line style
        scanLinePaint.setColor(scanLineColor);
        scanLinePaint.setStrokeWidth(scanLineWidth);

        if (show && animationMode > 0) {
            // The animator is rebuilt only when the mode changes or none exists yet, so repeated
            // calls with the same mode keep the running pulse.
            if (this.animationMode != animationMode || pulseAnimator == null) {
                this.animationMode = animationMode;
                // The new pulse peaks at the alpha the paint has right now; if the old pulse is
                // cancelled mid-cycle, that is the value it reached.
                int currentAlpha = scanLinePaint.getAlpha();
                if (pulseAnimator != null) {
                    pulseAnimator.cancel();
                }
                startPulse(currentAlpha);
            }
            // When the view is not attached yet, starting is left to onAttachedToWindow.
            if (isAttachedToWindow() && !pulseAnimator.isRunning()) {
                pulseAnimator.start();
            }
            invalidate();
        } else if (!show && !indicatorAlwaysVisible) {
            // Hidden and the indicator not always visible: cancel the animation
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
            }
        }
    }

    /**
     * Only stores the values; the next onDraw applies them. active and indicatorAlwaysVisible
     * control whether the scan line is drawn.
     */
    void setFrameStyle(
            int borderColor,
            float borderWidth,
            int maskColor,
            float cornerRadius,
            boolean active,
            boolean indicatorAlwaysVisible) {
        this.borderPaint.setColor(borderColor);
        this.borderPaint.setStrokeWidth(borderWidth);

        this.active = active;
        this.indicatorAlwaysVisible = indicatorAlwaysVisible;

        this.maskPaint.setColor(maskColor);
        this.cornerRadius = cornerRadius;
    }

    int getBorderColor() {
        return borderPaint.getColor();
    }

    float getBorderWidth() {
        return borderPaint.getStrokeWidth();
    }

    int getMaskColor() {
        return maskPaint.getColor();
    }
}
