package com.mivelio.jimu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivelio.jimu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.0";
  public static final String CH = "test_bbajm";
  public static final String CHANNELID = "9";
  public static final String yehuo_sdk_channel = "testChannel";
  public static final String yehuo_sdk_product = "testProduct";
}
