/*
 * Ordinal 0 is ALWAYS and 1 is ONSELECTED, so reordering changes what stored configs mean.
 */
package com.syledex.enums;

/**
 * When an AR location shows its header; read from config JSON by ordinal.
 */
public enum SyledexARHeaderShowMode {
    ALWAYS,
    ONSELECTED
}
