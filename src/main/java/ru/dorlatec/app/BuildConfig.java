package ru.dorlatec.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ru.dorlatec.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.0.20";
  public static final String SITE_URL = "https://site.example";
  public static final String SITE_HOST = "site.example";
}
