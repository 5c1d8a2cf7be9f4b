/*
 * Ordinal 0 is SMOOTH and 1 is NORMAL; reordering changes what stored configs mean.
 */
package com.syledex.overlaymanager;

/**
 * AR overlay refresh rate: SMOOTH redraws at 60 fps, NORMAL at 30 fps; read from config JSON by ordinal.
 */
public enum SyledexAROverlayRefresh {
    SMOOTH,
    NORMAL
}
