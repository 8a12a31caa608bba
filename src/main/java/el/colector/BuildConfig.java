package el.colector;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "el.colector.debug";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.0-debug";

  // Directions requests go to the local replacement in stubs/ (LocalDirectionsServer) on this machine
  public static final String DIRECTIONS_BASE_URL = "http://127.0.0.1:18087";
}
