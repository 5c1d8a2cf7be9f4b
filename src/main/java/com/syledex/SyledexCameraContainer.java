/*
 * Holds one auto-fitting surface view, centered at wrap-content size inside a frame layout that
 * fills its parent. The two shorter constructors delegate to the three-argument one, which builds
 * and adds the surface view, and getSurfaceView hands that same instance out.
 */
package com.syledex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syledex.cameramanager.BKDAutoFitSurfaceView;

class SyledexCameraContainer extends FrameLayout {

    private final BKDAutoFitSurfaceView surfaceView;

    SyledexCameraContainer(Context context) {
        this(context, null);
    }

    SyledexCameraContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    SyledexCameraContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Clickable and focusable so the container can receive touch and focus events.
        this.setClickable(true);
        this.setFocusable(true);

        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        surfaceView = new BKDAutoFitSurfaceView(context);

        // Wrap-content plus center gravity lets the surface view size itself and stay centered in
        // the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(layoutParams);

        this.addView(surfaceView);
    }

    BKDAutoFitSurfaceView getSurfaceView() {
        return this.surfaceView;
    }
}
