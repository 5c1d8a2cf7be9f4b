/*
 * Turns taps on the scanner view into actions on the SyledexView reached through the touch
 * listener. A single tap toggles selection of the location under the finger and reports the tap. A
 * double tap acts only while cameraOpenedFlag is set: it first runs the same hit test over visible
 * entries, and if nothing is hit it brightens the frozen frame once, restores zoom and restarts
 * scanning. That path clears the frozen and opened flags, so further double taps do nothing until
 * the flag is set again.
 */
package com.syledex;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;

class SyledexViewGestureListener extends GestureDetector.SimpleOnGestureListener {

    final SyledexViewTouchListener touchListener;

    SyledexViewGestureListener(SyledexViewTouchListener tl) {
        super();
        touchListener = tl;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
            // Single taps are handled whatever the camera state, unlike double taps.
            float rawX = e.getX();
            float rawY = e.getY();

            touchListener.view.toggleLocationSelection(rawX, rawY);
            touchListener.view.notifyLocationTapped(rawX, rawY);

        return true;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        if (touchListener.view.cameraOpenedFlag) {
            
            float rawX = e.getX();
            float rawY = e.getY();
            boolean handledLocation = false;

            // 1. Check the visible locations first
            for (BarcodeCacheEntry entry : touchListener.view.visibleEntries) {
                // Hidden entries and entries without location points cannot be hit-tested.
                if (!entry.isVisible || entry.currentLocation == null || entry.currentLocation.points == null) continue;

                // The hit test maps the location using the current image size and the view
                // offsets.
                if (touchListener.view.isPointInsideLocation(rawX, rawY, entry.currentLocation, 
                        touchListener.view.currentImage3.width, touchListener.view.currentImage3.height, 
                        touchListener.view.offsetX, touchListener.view.offsetY)) {
                    
                    handledLocation = true;
                    touchListener.view.toggleLocationSelection(rawX, rawY);
                    touchListener.view.notifyLocationTapped(rawX, rawY);
                    // Only the first matching location is toggled and reported.
                    break;
                }
            }

            if (!handledLocation)
            {
                // 2. Standard Double Tap: brighten the frozen frame and restart scanning
                if (!touchListener.view.firstFrame) {
                    
                    if (touchListener.view.arBitmap != null) {
                        Canvas canvas = new Canvas(touchListener.view.arBitmap);
                        Paint paint = new Paint();
                        // Multiplies red, green and blue by 1.3 and leaves alpha as is; a channel
                        // of 100 becomes 130, and values past 255 are clamped.
                        float[] mat = new float[]{
                                1.3F, 0.0F, 0.0F, 0.0F, 0.0F,
                                0.0F, 1.3F, 0.0F, 0.0F, 0.0F,
                                0.0F, 0.0F, 1.3F, 0.0F, 0.0F,
                                0.0F, 0.0F, 0.0F, 1.0F, 0.0F};

                        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(mat)));
                        canvas.drawBitmap(touchListener.view.arBitmap, 0.0f, 0.0f, paint);
                        touchListener.view.frozenFrameView.postInvalidate();
                        touchListener.view.firstFrame = true;
                    }

                    // debugBitmap must be non-null here, since it is drawn without a check.
                    Canvas canvas = new Canvas(touchListener.view.debugBitmap);
                    Paint paint = new Paint();
                    float[] mat = new float[]{
                            1.3F, 0.0F, 0.0F, 0.0F, 0.0F,
                            0.0F, 1.3F, 0.0F, 0.0F, 0.0F,
                            0.0F, 0.0F, 1.3F, 0.0F, 0.0F,
                            0.0F, 0.0F, 0.0F, 1.0F, 0.0F};

                    paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(mat)));
                    canvas.drawBitmap(touchListener.view.debugBitmap, 0.0f, 0.0f, paint);
                    touchListener.view.frozenFrameView.postInvalidate();
                    touchListener.view.firstFrame = true;
                }

                // Reads the camera parameters before a zoom other than 1.0 is reapplied.
                touchListener.view.cameraManager.getCameraParams();
                if (touchListener.view.currentZoom != 1.0f) {
                    touchListener.view.cameraManager.setInitialZoom(touchListener.view.currentZoom);
                }
                
                touchListener.view.arDecodeCallback.resume();

                // Passes whatever the result callback reference currently holds.
                touchListener.view.startScanning(touchListener.view.resultCallbackRef.get());
                touchListener.view.scanningFrozen = false;
                touchListener.view.frozenFrameShown = false;
                // Clearing this makes later double taps fall through to the final return with no
                // effect.
                touchListener.view.cameraOpenedFlag = false;
            }
            return true;
        }
        return true; // consume the event
    }
}
