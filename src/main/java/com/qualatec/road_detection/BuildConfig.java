package com.qualatec.road_detection;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualatec.road_detection";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "1.0.63";
  public static final String API_ENV = "prod";
  public static final String BUILD_TIME = "11121445";
}
