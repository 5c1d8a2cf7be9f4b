package com.syledex.interfaces;

 /**
  * Signals either that the camera is ready or that opening failed, with a message.
  */
 public interface CameraCallback {
    void onCameraReady();
    void onCameraFailedToOpen(String message);
}
