package com.callenor.live;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.callenor.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "player";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "servers";
}
