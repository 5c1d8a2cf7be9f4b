/*
 * Two plain constants; BACK is declared first and so has ordinal 0.
 */
package com.syledex.enums;

/**
 * Which camera the view opens: the back one (the default) or the front one.
 */
public enum SyledexCameraPosition {
    BACK,
    FRONT
}
