package com.torvotro.baret;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torvotro.baret";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.2.2";
  public static final String WEBSITE_ORIGIN = "https://membership.example/";
}
