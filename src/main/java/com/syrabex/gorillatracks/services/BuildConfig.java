package com.syrabex.gorillatracks.services;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APP_ID = "com.app.fleetlocate";
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.syrabex.gorillatracks.services";
  public static final String VERSION_NAME = "2.8.0";
  public static final int VERSION_CODE = 48;
}
