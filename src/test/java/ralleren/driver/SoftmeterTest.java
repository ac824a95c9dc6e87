package ralleren.driver;

import static org.junit.Assert.assertEquals;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.services.MiniAVLService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftmeterTest {

    // the fares of the first ticks of a meter with a pickup fee of 2, distance units of 0.2 at 0.4,
    // and pickup allowances of pickUp miles and pickUp minutes.
    private static String fares(int ticks, double deltaDistance, double pickUp, double timeUnit, double timeUnitCost, boolean isTimedOff) throws Exception {
        AppSharedPreferences.getString(RuntimeEnvironment.getApplication(), "TRIPNUMBER", "");
        MiniAVLService.deltaDistance = deltaDistance;
        Softmeter meter = new Softmeter("T1", 2.0, pickUp, pickUp, 1.0, 0.2, 0.4, timeUnit, timeUnitCost, 0.0, 0.25);
        LinkedBlockingQueue<Double> fares = new LinkedBlockingQueue<>();
        meter.setFareUpdateCallback((tripNumber, meterValue, distance, time) -> fares.add(meterValue));
        meter.setSoftMeterTimedOFF(isTimedOff);
        meter.setSoftMeterMON(true);
        meter.startFareCalculation();
        List<String> shown = new ArrayList<>();
        try {
            while (shown.size() < ticks) {
                shown.add(String.format("%.2f", fares.poll(5, TimeUnit.SECONDS)));
            }
        } finally {
            meter.finish();
        }
        return shown.toString();
    }

    @Test
    public void wholeDistanceUnitsAreChargedAndTheRemainderIsCarried() throws Exception {
        // 0.3 charges one unit and keeps 0.1; the next 0.3 makes 0.4, two units.
        assertEquals("[2.00, 2.40, 3.20]", fares(3, 0.3, 0.0, 1.07, 0.5, false));
    }

    @Test
    public void nothingIsChargedUntilThePickupMilesArePassed() throws Exception {
        assertEquals("[2.00, 2.00, 2.40]", fares(3, 0.3, 0.5, 1.07, 0.5, false));
    }

    @Test
    public void theLargerOfTimeAndDistanceIsChargedUnlessTimeIsOff() throws Exception {
        // a tick of 1/60 is one time unit of 0.01 at 1.0, against one distance unit at 0.4.
        assertEquals("[2.00, 3.00]", fares(2, 0.3, 0.0, 0.01, 1.0, false));
        assertEquals("[2.00, 2.40]", fares(2, 0.3, 0.0, 0.01, 1.0, true));
    }
}
