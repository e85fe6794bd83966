package com.pelsavia.FnPS;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelsavia.FnPS";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionNormalGearvr";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from product flavor: productionNormalGearvr
  public static final String FLAVOR_release_mode = "production";
  public static final String FLAVOR_purpose = "normal";
  public static final String FLAVOR_platform = "gearvr";
}
