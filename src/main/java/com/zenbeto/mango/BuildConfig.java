package com.zenbeto.mango;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenbeto.mango";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2890;
  public static final String VERSION_NAME = "2.8.9";
}
