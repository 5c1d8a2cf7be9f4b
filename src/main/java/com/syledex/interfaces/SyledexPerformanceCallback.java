package com.syledex.interfaces;

/**
 * Callback interface for receiving performance metrics from the Syledex SDK.
 */
public interface SyledexPerformanceCallback {

    /**
     * Called with performance statistics during scanning.
     *
     * @param cameraFps Current frames per second (FPS) of the camera feed.
     * @param scanFps Current FPS at which the scanner is processing image frames.
     */
    void performanceReceived(float cameraFps, float scanFps);
}
