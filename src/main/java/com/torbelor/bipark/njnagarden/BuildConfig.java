package com.torbelor.bipark.njnagarden;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torbelor.bipark.njnagarden";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "biparkoa";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.0.26";
}
