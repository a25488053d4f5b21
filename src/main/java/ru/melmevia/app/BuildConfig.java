package ru.melmevia.app;

/**
 * Статичные настройки сборки.
 */
public final class BuildConfig {
  public static final boolean SP_PAYMENTS = true;
  public static final String SP_HOST = "app.service.example";
  public static final String SP_STORE = "ru";
  public static final String APPLICATION_ID = "ru.melmevia.app";
  public static final String FLAVOR = "ru";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.5.0";
}
