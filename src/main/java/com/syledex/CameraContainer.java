/*
 * A FrameLayout that is clickable, focusable and matches its parent in both directions, holding
 * one AspectRatioSurfaceView centred inside it. The preview is built once in the constructor and
 * handed out by getPreview.
 */
package com.syledex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syledex.camera.AspectRatioSurfaceView;

class CameraContainer extends FrameLayout {
    private final AspectRatioSurfaceView preview;

    CameraContainer(Context context) {
        this(context, null);
    }

    CameraContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    CameraContainer(Context context,
                    AttributeSet attrs,
                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // make the CameraContainer expand to whatever parent gives
        setClickable(true);
        setFocusable(true);
        // The params are RelativeLayout ones, so the match-parent sizing takes effect when the
        // container sits in a RelativeLayout.
        setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ));

        // Created once and final, so every getPreview call returns this same child for the
        // container's lifetime.
        preview = new AspectRatioSurfaceView(context);

        // the preview wraps its content and is centered in the container
        final LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        preview.setLayoutParams(params);

        addView(preview);
    }

    AspectRatioSurfaceView getPreview() {
        return preview;
    }
}
