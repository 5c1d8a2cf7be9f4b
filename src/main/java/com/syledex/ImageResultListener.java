/*
 * Forwards each decoded frame's pixels, with the last set rotation, to the view, and passes decode
 * results on only when there are any; the view is held softly, so callbacks after it is reclaimed
 * do nothing.
 */
package com.syledex;

import java.lang.ref.SoftReference;

class ImageResultListener implements Syledex.DecodingBKImageResultListener {

    private final SoftReference<SyledexView> viewRef;
    /**
     * Stays 0 until setRotation is called.
     */
    private int rotation;
    
    public ImageResultListener(SoftReference<SyledexView> syledexViewRef) {
        this.viewRef = syledexViewRef;
    }
    
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
    
    @Override
    public void onDecoded(Syledex.Result[] results, Syledex.BKImage image) {
        SyledexView view = this.viewRef.get();
        if(view == null) {
            return;
        }
        view.dispatchPreviewFrame(
            image.pixels, 
            image.width, 
            image.height, 
            this.rotation, 
            null);
        // An empty array still shows the frame above but skips result handling.
        if(results.length > 0) {
            view.handleDecodeResults(results, image);
        }
    }
}
