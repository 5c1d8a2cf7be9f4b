/*
 * Ordinal 2 selects InteractiveEnabled, as arMode 2 in the file-config test shows.
 */
package com.syledex.enums;

/**
 * AR mode of the view; read from config JSON by ordinal, OFF first as the default.
 */
public enum SyledexARMode {
    OFF,
    InteractiveDisabled,
    InteractiveEnabled,
    NonInteractive
}
