/*
 * Plain constants with no data; any ordering between them comes only from declaration order.
 */
package com.syledex.enums;

/**
 * Camera lifecycle stages, ordered from not ready to actively decoding.
 */
public enum SyledexState {
    CAMERA_NOT_READY,
    REQUESTING_PERMISSION,
    CAMERA_IS_OPENING,
    CAMERA_READY,
    PREVIEW_ACTIVE,
    DECODING_ACTIVE
}
