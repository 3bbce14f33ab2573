package com.belrevan.android.nativeapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belrevan.android.nyra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nyra";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "23.4.2.01T201";
  public static final String VERSION_KEY = "Nyra";
}
