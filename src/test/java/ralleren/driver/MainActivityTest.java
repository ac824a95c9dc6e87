package ralleren.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.models.HandShakeResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBindsTheServiceAndLoadsTheHandShakeSettings() throws Exception {
        Host.start("ShowAddressOnTripOffer=true", "AllowDetailedLogInFileAndSQL=false");
        assertNotNull(MainActivity.serviceObj);
        Map<String, String> handShake = Host.server.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("HandShake", handShake.get("endpoint"));
        assertEquals("DEVICE-7", handShake.get("DeviceNum"));
        assertEquals(StaticDeclarations.GCM_REG_ID, handShake.get("GCMRegID"));
        // Without this check, two empty tokens would also pass the equality above.
        assertFalse(StaticDeclarations.GCM_REG_ID.isEmpty());
        assertTrue(StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowAddressOnTripOffer());
        assertFalse(StaticDeclarations.handShakeResponse.getSDGeneralSettings().isAllowDetailedLogInFileAndSQL());
    }

    /**
     * Feeds one GPS fix at this latitude and a fixed longitude to the app's location listeners.
     */
    private static void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-75.0);
        // a fix a second, as the service asks for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Times are set after the clock moves, so the fix carries the current wall and elapsed
        // times.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the main looper so the simulated location reaches the listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meterShowsThePickupFeeThenTheWholeDistanceUnitsUntilItIsSwitchedOff() throws Exception {
        MainActivity activity = Host.start();
        AppSharedPreferences.setDouble(activity, "AMBPICKUPFEE", 2.5);
        // Two fixes at one point give the meter a start position with no distance between them.
        fix(40.0);
        fix(40.0);
        TextView fare = activity.findViewById(R.id.tv_fare);
        activity.findViewById(R.id.meterBtn).performClick();
        // With the meter on, only the pickup fee shows, formatted to two decimals: 2.5 reads
        // "Fare: 2.50".
        Host.idleUntil(() -> fare.getText().toString().equals("Fare: 2.50"));
        // 0.45 miles, charged on the next tick as two units of 0.2 at 0.4 each; then standing.
        fix(40.0065);
        Host.idleUntil(() -> !fare.getText().toString().equals("Fare: 2.50"));
        fix(40.0065);
        // 2.50 plus two units at 0.4 is 3.30; the leftover 0.05 mile is below a unit and the
        // repeated fix adds no distance.
        assertEquals("Fare: 3.30", fare.getText().toString());
        assertEquals(40.0065, AppSharedPreferences.getDouble(activity, "GPSLAT", 0.0), 0.0);

        // A second click switches the meter off; the move to 40.013 and 1.5 s of real time would
        // give a tick the chance to charge, yet the fare stays.
        activity.findViewById(R.id.meterBtn).performClick();
        fix(40.013);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fare: 3.30", fare.getText().toString());
    }

    /**
     * Joins every log file that LocalExceptions lists and searches the whole text; a null list
     * counts as no files.
     */
    private static boolean logHas(String text) {
        StringBuilder log = new StringBuilder();
        File[] files = LocalExceptions.getAllFiles(RuntimeEnvironment.getApplication());
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                log.append(new String(Files.readAllBytes(files[i].toPath())));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return log.toString().contains(text);
    }

    @Test
    public void exceptionsAreFiledShownAndPostedWhenHighPriorityOrDetailedLogsAreAllowed() throws Exception {
        MainActivity activity = Host.start("AllowDetailedLogInFileAndSQL=false");
        // A low-priority message with no view shows as a toast.
        new LocalExceptions().LogException(activity, null, "low one", false);
        assertEquals("low one", ShadowToast.getTextOfLatestToast());
        new LocalExceptions().LogException(activity, activity.findViewById(R.id.coordinatorLayout), "high one", true);
        Host.idleUntil(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("high one", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // Posted even though detailed logs are off, because it is high priority.
        assertEquals("high one", Host.nextRequest().get("ExceptionDetail"));
        Host.idleUntil(() -> logHas("[Exception] low one") && logHas("[Exception] high one"));

        // Replacing the stored handshake answer with one that allows detailed logs makes even a
        // low-priority message get posted.
        StaticDeclarations.handShakeResponse = new HandShakeResponse(new JSONObject("{\"SDGeneralSettings\":{\"AllowDetailedLogInFileAndSQL\":true}}"));
        new LocalExceptions().LogException(activity, null, "detailed one", false);
        Map<String, String> posted = Host.nextRequest();
        assertEquals("LogException", posted.get("endpoint"));
        assertEquals("detailed one", posted.get("ExceptionDetail"));
    }

    @Test
    public void anAnswerWithoutResponseMessageIsLoggedAndNotShown() throws Exception {
        MainActivity activity = Host.start();
        // An answer of {} has no responseMessage: it is filed under the method's name and no toast
        // is shown.
        activity.callbackResponseReceived(112, new JSONObject("{}"), 1);
        Host.idleUntil(() -> logHas("MainActivity:callbackResponseReceived"));
        assertNull(ShadowToast.getLatestToast());
    }
}
