package ralleren.driver.common;

import ralleren.driver.BuildConfig;

/**
 * Dispatch server addresses; AppSharedPreferences loads the stored ones over these.
 */
public class AppConstants {
    public static String SDHS_IP = BuildConfig.SDHS_IP;
    public static int SDHS_PORT = Integer.parseInt(BuildConfig.SDHS_PORT);
    public static String SDHS_API_IP = BuildConfig.SDHS_API_URL;
    public static String SDHS_API_URL = "https://" + SDHS_API_IP;
}
