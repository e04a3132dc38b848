package com.obnovia.likekids;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obnovia.likekids.en";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "memen";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.27";
}
