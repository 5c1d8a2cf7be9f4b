/*
 * Single-method callback delivering the maximum available zoom, as a float value.
 */
package com.syledex.interfaces;

 public interface MaxZoomAvailableCallback {
    void onMaxZoomAvailable(float maxZoom);
}
