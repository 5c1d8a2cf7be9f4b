/*
 * A SurfaceView that, once given a width-to-height ratio, sizes itself during measuring to keep
 * that ratio while covering the space it is offered. setAspectRatio stores the ratio and asks for
 * a new layout, and onMeasure then turns the ratio into the final size, inverting it when the
 * display rotation is 0 or 180.
 */
package com.syledex.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.syledex.SyledexConfig;

public class AspectRatioSurfaceView extends SurfaceView {

    private static final String TAG = AspectRatioSurfaceView.class.getSimpleName();
    private float aspectRatio = 0f;

    public AspectRatioSurfaceView(Context context) {
        this(context, null);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A zero width or height gives ratio 0, which turns the resizing in onMeasure off.
     */
    void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // For example, 1920 x 1080 gives about 1.778; the zero-height check avoids dividing by
        // zero.
        aspectRatio = height == 0 ? 0f : (float) width / (float) height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With ratio 0 the size measured by the superclass is kept unchanged.
        if (aspectRatio != 0) {
            int viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            float actualAspectRatio = aspectRatio;

            // In portrait orientations the preview ratio is inverted
            int orientation = getDisplay().getRotation();
            if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
                // For example, a stored 1.778 becomes 0.5625.
                actualAspectRatio = 1f / aspectRatio;
            }

            int finalWidth;
            int finalHeight;
            // The side that is too short is enlarged, so the result can exceed the offered space:
            // for an offered 1080 x 2000 at 0.5625, 1080 is less than 1125, giving 1125 x 2000.
            if ((float) viewWidth < (float) viewHeight * actualAspectRatio) {
                finalWidth = Math.round((float) viewHeight * actualAspectRatio);
                finalHeight = viewHeight;
            } else {
                finalWidth = viewWidth;
                finalHeight = Math.round((float) viewWidth / actualAspectRatio);
            }
            if (SyledexConfig.LogsEnabled) {
                Log.i(TAG, "Measured dimensions set: " + finalWidth + " x " + finalHeight);
            }
            setMeasuredDimension(finalWidth, finalHeight);
        }
    }
}
