package com.syledex.cameramanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;

import com.syledex.SyledexLog;

public class BKDAutoFitSurfaceView extends SurfaceView {

    private static final String TAG = "BKDAutoFitSurfaceView";
    private float aspectRatio = 0f;

    public BKDAutoFitSurfaceView(Context context) {
        this(context, null);
    }

    public BKDAutoFitSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BKDAutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // A zero width gives a ratio of 0, which onMeasure treats as no ratio set. A zero height
        // divides by zero instead.
        aspectRatio = (float) width / (float) height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio != 0f) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float ratio = aspectRatio;
            // Match view aspect ratio with its content ratio
            Display display;
            // When the view is not attached to a display, the size from super.onMeasure is kept.
            if ((display =  this.getDisplay()) != null) {

                int displayRotation = display.getRotation();
                // handle device display square position behavior without orientation change
                if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
                    // For portrait rotations the ratio is inverted, so a 1920x1080 preview gives
                    // 0.5625 instead of about 1.78.
                    ratio = 1 / aspectRatio;
                }

                // One side grows to reach the ratio and the other stays the same, so the view
                // never shrinks. For example, 1000x2000 with ratio 0.5625 becomes 1125x2000.
                if (width < height * ratio) {
                    width = Math.round(height * ratio);
                } else {
                    height = Math.round(width / ratio);
                }
                SyledexLog.i(TAG, "Measured dimensions set: " + width + " x " + height);
                setMeasuredDimension(width, height);
            }
        }
    }

}
