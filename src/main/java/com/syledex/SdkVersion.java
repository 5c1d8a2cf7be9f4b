package com.syledex;

/**
 * Class that contains the version of the SDK.
 */
public final class SdkVersion {
    /**
     * The version as string.
     */
    public static final String VERSION = "1.2.5";
}
