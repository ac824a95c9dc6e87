/*
 * Robolectric tests of AppSharedPreferences against the application context: the driver record
 * round trip and clearing, push registration with its background task run by hand, server defaults
 * and a stored API address overriding AppConstants, typed values and settings round trips, and the
 * secondary-mode reset. They also read and write process-wide statics in StaticDeclarations and
 * AppConstants.
 */
package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ralleren.driver.common.AppConstants;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.models.Driver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppSharedPreferencesTest {
    private final Context mcontext = RuntimeEnvironment.getApplication();

    @Test
    public void driverDetailsAreStoredReadBackAndCleared() {
        Driver driver = new Driver();
        driver.setDriverNumber("D12");
        driver.setVehicleNumber("V34");
        // Null is passed for the listener arguments here and below, so these calls are exercised
        // without them.
        AppSharedPreferences.setDriverToSharedPreferences(mcontext, driver, null, "1234");
        Driver stored = AppSharedPreferences.getDriverFromSharedPreferences(mcontext, null);
        // Comparing lists checks both fields in one assert, and a failure shows both.
        assertEquals(Arrays.asList("D12", "V34"), Arrays.asList(stored.getDriverNumber(), stored.getVehicleNumber()));
        AppSharedPreferences.setTemporaryDriverDetails(mcontext, "D56", "V78", null);
        assertEquals(Arrays.asList("D56", "V78"), AppSharedPreferences.getTemporaryDriverDetails(mcontext, null));
        // Clearing removes both the stored driver and the temporary details; each getter then
        // returns null rather than an empty value.
        AppSharedPreferences.clearDriverFromSharedPreferences(mcontext, null);
        assertNull(AppSharedPreferences.getDriverFromSharedPreferences(mcontext, null));
        assertNull(AppSharedPreferences.getTemporaryDriverDetails(mcontext, null));
    }

    @Test
    public void pushRegistrationStoresTheTokenAndVersionAndCallsTheListener() {
        AtomicBoolean registered = new AtomicBoolean();
        ArrayList<Runnable> background = new ArrayList<>();
        // The executor only collects AsyncTask bodies, so the call on the next lines runs after
        // registration starts but before its work.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AppSharedPreferences.registerGCMInBackground("", mcontext, null, () -> registered.set(true));
        // another call points the shared field at the default store before the token is saved.
        AppSharedPreferences.getString(mcontext, "PRIMARYSERVERIP", "");
        // The collected work runs on the test thread; then the test waits until the listener has
        // set registered.
        background.forEach(Runnable::run);
        Host.idleUntil(registered::get);
        // The token must be non-empty and equal to the static GCM_REG_ID.
        assertFalse(AppSharedPreferences.getRegisteredGCMToken(mcontext).isEmpty());
        assertEquals(StaticDeclarations.GCM_REG_ID, AppSharedPreferences.getRegisteredGCMToken(mcontext));
        // The version code is stored alongside the token.
        assertEquals(178, AppSharedPreferences.getRegisteredVersionCode(mcontext));
    }

    @Test
    public void serverSettingsSaveTheDefaultsFirstAndLoadAStoredApiAddress() {
        // On empty preferences these getters write the build defaults, which the next three
        // asserts read back.
        AppSharedPreferences.getPrimarySDHSIP(mcontext);
        AppSharedPreferences.getPrimarySDHSAPIUrl(mcontext);
        assertEquals("sdhs.dispatch.example", AppSharedPreferences.getString(mcontext, "PRIMARYSDHSIP", ""));
        assertEquals("2015", AppSharedPreferences.getString(mcontext, "PRIMARYSDHSPORT", ""));
        assertEquals("sdhsapi.dispatch.example/api", AppSharedPreferences.getString(mcontext, "PRIMARYSERVERIP", ""));
        AppSharedPreferences.setString(mcontext, "PRIMARYSERVERIP", "dispatch.test:81/api");
        AppSharedPreferences.getPrimarySDHSAPIUrl(mcontext);
        assertEquals("https://dispatch.test:81/api", AppConstants.SDHS_API_URL);
        assertEquals("dispatch.test:81/api", AppSharedPreferences.getString(mcontext, "PRIMARYSERVERIP", ""));
    }

    @Test
    public void typedValuesAndSettingsRoundTripAndSecondaryModeResets() {
        AppSharedPreferences.setDouble(mcontext, "FARE", 0.1 + 0.2);
        // Delta 0.0 demands exact equality; 0.1 + 0.2 is 0.30000000000000004, so this shows the
        // double round-trips without loss.
        assertEquals(0.1 + 0.2, AppSharedPreferences.getDouble(mcontext, "FARE", 0.0), 0.0);
        // A missing key returns the given default.
        assertEquals(1.5, AppSharedPreferences.getDouble(mcontext, "NONE", 1.5), 0.0);
        AppSharedPreferences.setInteger(mcontext, "COUNT", 7);
        AppSharedPreferences.setLong(mcontext, "TIME", 1L << 40);
        // 1L << 40 is 1099511627776, beyond int range, so this proves all 64 bits survive; equals
        // also needs the Integer and Long box types to match.
        assertEquals(Arrays.asList(7, 1L << 40), Arrays.asList(AppSharedPreferences.getInteger(mcontext, "COUNT", 0), AppSharedPreferences.getLong(mcontext, "TIME", 0L)));
        AppSharedPreferences.setSettings(mcontext, Collections.singletonMap("SOUND", true));
        assertEquals(Collections.singletonMap("SOUND", true), AppSharedPreferences.getSettings(mcontext));
        // getSetting reads one entry from the stored map, with a default.
        assertTrue(AppSharedPreferences.getSetting(mcontext, "SOUND", false));

        AppSharedPreferences.setString(mcontext, "SECONDARYSDHSIP", "backup.test");
        AppSharedPreferences.setBoolean(mcontext, "IS_BREAK_THEME", true);
        StaticDeclarations.isSecondaryAppMode = true;
        // The getters below use defaults that differ from the expected results, so they prove the
        // reset writes "" and false rather than removing the keys; it also clears the static flag.
        AppSharedPreferences.resetSecondaryAppModeSettings(mcontext);
        assertEquals("", AppSharedPreferences.getString(mcontext, "SECONDARYSDHSIP", null));
        assertFalse(StaticDeclarations.isSecondaryAppMode);
        assertFalse(AppSharedPreferences.getBoolean(mcontext, "IS_SECONDARY_APP_MODE", true));
        assertFalse(AppSharedPreferences.getBoolean(mcontext, "IS_BREAK_THEME", true));
    }
}
