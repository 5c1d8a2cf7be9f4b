/*
 * Callback receiving a preview frame as bytes, with its dimensions, rotation and Image.
 */
package com.syledex.interfaces;

import android.media.Image;

 public interface SyledexPreviewFramesCallback {
    void previewFrameReceived(byte[] frameData, int width, int height, int rotation, final Image image);
}
