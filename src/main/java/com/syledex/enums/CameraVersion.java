package com.syledex.enums;

/**
 * BKDCameraUtils only ever chooses CAMERA_VERSION_1 or CAMERA_VERSION_2, never CAMERA_VERSION_X.
 */
public enum CameraVersion {
    CAMERA_VERSION_1,
    CAMERA_VERSION_2,
    CAMERA_VERSION_X
}
