package com.app.jalviren;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.app.fleetlocate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client_production";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "2.8.0";
  public static final String DEBUG_BUILD_VERSION = "1";
  public static final String END_POINT = "https://fleet-prod.example/mobile/api/";
  public static final String END_POINT_IMG = "https://fleet-prod.example";
}
