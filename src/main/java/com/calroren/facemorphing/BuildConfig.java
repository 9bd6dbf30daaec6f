package com.calroren.facemorphing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calroren.facemorphing_hd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "faceMorphHD";
  public static final int VERSION_CODE = 10017;
  public static final String VERSION_NAME = "1.0.17";
}
