package el.colector;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "el.colector.debug";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.0-debug";
}
