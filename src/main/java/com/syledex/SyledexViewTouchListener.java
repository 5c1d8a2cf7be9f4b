/*
 * Forwards every touch on the view to a GestureDetector whose listener gets this object and acts
 * on the SyledexView through its view field.
 */
package com.syledex;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class SyledexViewTouchListener implements View.OnTouchListener {

    final SyledexView view;
    final GestureDetector gestureDetector;

    SyledexViewTouchListener(SyledexView syledexView) {
        this.view = syledexView;
        gestureDetector = new GestureDetector(view.getContext(), new SyledexViewGestureListener(this));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
