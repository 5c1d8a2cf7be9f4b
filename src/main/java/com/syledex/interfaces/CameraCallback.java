package com.syledex.interfaces;

 /**
  * Signals either that the camera is ready or that opening failed, with a message.
  */
 public interface CameraCallback {
    void onCameraReady();
    void onCameraFailedToOpen(String message);

    /** Called once per open, on the first preview frame. */
    default void onCameraOpened() {}
}
