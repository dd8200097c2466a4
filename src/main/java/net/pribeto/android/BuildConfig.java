package net.pribeto.android;

/**
 * Konstanta saat build.
 */
public final class BuildConfig {
  public static final String TENANT_ID = "30";
  public static final String VERSION_NAME = "V036";
  public static final int VERSION_CODE = 36;
  public static final String BASE_DOMAIN = "30.printhub.example";
  public static final String APPLICATION_ID = "net.pribeto.android.t30";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
