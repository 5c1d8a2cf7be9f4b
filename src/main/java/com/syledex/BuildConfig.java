package com.syledex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.syledex";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String Version = "1.6.8";
}
