/*
 * Ordinals 0, 1 and 2 select BOUNDINGBOX, TIGHT and NONE, so the declaration order must stay
 * fixed.
 */
package com.syledex.enums;

/**
 * How an AR location is outlined; read from config JSON by ordinal.
 */
public enum SyledexARLocationType {
    BOUNDINGBOX,
    TIGHT,
    NONE
}
