package com.sellatia.hybrid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sellatia.hybrid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2600;
  public static final String VERSION_NAME = "2.6.0";
}
