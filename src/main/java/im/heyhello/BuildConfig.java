package im.heyhello;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "im.heyhello";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.2.23";
  public static final boolean FIREBASE_CONFIGURED = true;
}
