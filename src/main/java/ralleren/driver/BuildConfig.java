package ralleren.driver;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ralleren.driver.link";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "link";
  public static final int VERSION_CODE = 178;
  public static final String VERSION_NAME = "6.99";
  // Fields from product flavor: link
  public static final String SDHS_API_URL = "api.dispatch-server.example/api";
  public static final String SDHS_IP = "dispatch-server.example";
  public static final String SDHS_PORT = "2015";
}
