package ralleren.driver;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.services.MiniAVLService;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Softmeter class encapsulates the logic of fare calculation.
 */
public class Softmeter {
    // indicates initialisation state.
    private boolean isSoftMeterMON = false, isSoftMeterTimedOFF = false;
    // fare at any given point of time.
    private double meterValue = 0.0;
    // fare cost when running on distance basis.
    private double distanceCost = 0.0;
    // fare cost when running on time basis.
    private double timeCost = 0.0;
    // complete distance of a trip.
    private double tripTotalDistance = 0.0;
    // complete time of a trip.
    private double tripTotalTime = 0.0;
    // number of ticks since the meter started.
    private int tickCount = 0;
    // trip number of current trip.
    private String _tripNumber = "";

    // dispatcher defined fare values.
    private double ambPickupFee = 0.0, puMiles = 0.0, puTime = 0.0, additionalPassengerFee = 1.0, additionalDistanceUnit = 0.2,
            additionalDistanceUnitCost = 0.4, additionalTimeUnit = 1.07, additionalTimeUnitCost = 0.5, initialExtra = 0.0,
            extrasJump = 0.25;
    /**
     * Leftover fractions below one unit, carried across ticks so partial units are charged once
     * they add up to a whole unit.
     */
    private double accumDeltaD = 0, accumDeltaT = 0;
    /**
     * Time added per tick; with the one-second schedule below, 60 ticks add 1.0 to the time
     * totals.
     */
    private double deltaTime = 1.0 / 60;

    // scheduled executor is used to schedule runnable periodically.
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static, so every instance shares it: while any meter's task is running, startFareCalculation
     * on another instance schedules nothing.
     */
    private static Future<?> future;

    /**
     * Initialises SoftMeter by setting all the fare values as defined by dispatcher.
     */
    public Softmeter(String trip_number, double ambPickupFee, double puMiles, double puTime, double additionalPassengerFee,
                     double additionalDistanceUnit, double additionalDistanceUnitCost, double additionalTimeUnit, double additionalTimeUnitCost, double initialExtra,
                     double extrasJump) {
        this._tripNumber = trip_number;
        this.ambPickupFee = ambPickupFee;
        this.puMiles = puMiles;
        this.puTime = puTime;
        this.additionalPassengerFee = additionalPassengerFee;
        this.additionalDistanceUnit = additionalDistanceUnit;
        this.additionalDistanceUnitCost = additionalDistanceUnitCost;
        this.additionalTimeUnit = additionalTimeUnit;
        this.additionalTimeUnitCost = additionalTimeUnitCost;
        this.initialExtra = initialExtra;
        this.extrasJump = extrasJump;
    }

    /**
     * Runs immediately, then one second after each run ends. Ticks do nothing while isSoftMeterMON
     * is false.
     */
    public void startFareCalculation() {
        if (future == null || future.isDone()) {
            future = scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        // Skips the tick until shared preferences have been loaded.
                        if (AppSharedPreferences.cabDispatchSharedPreferences == null) {
                            return;
                        }
                        if (isSoftMeterMON) {
                            // The first active tick only sets the starting fare; accumulation
                            // begins on the next tick.
                            if (tickCount == 0) {
                                meterValue = ambPickupFee;//put here the default fare.
                            } else {
                                tripTotalTime += deltaTime;// accumulating time.
                                tripTotalDistance += MiniAVLService.deltaDistance;// accumulating distance.

                                // Time and distance totals grow from the second tick, but nothing
                                // is charged until either pickup allowance is exceeded.
                                if (tripTotalTime > puTime || tripTotalDistance > puMiles) {// at this point, PU miles & Time exceeded..
                                    // time fare calculation block.
                                    if (additionalTimeUnit > 0 && !isSoftMeterTimedOFF) {// additional time unit defined and time charging not switched off.
                                        accumDeltaT += deltaTime;// accumulating deltatime till it crosses threshold of additionalTimeUnit
                                        // Example: with the default unit 1.07 and cost 0.5, 65
                                        // ticks give 1.083, so one unit is charged (0.5) and 0.013
                                        // carries over.
                                        timeCost = ((int) (StaticFunctions.round(accumDeltaT, 3) / additionalTimeUnit)) * additionalTimeUnitCost;// cost of the whole time units accumulated.

                                        accumDeltaT = (StaticFunctions.round(accumDeltaT, 3) % additionalTimeUnit);// keep the remainder below one unit.
                                    }
                                    // distance fare calculation block.
                                    if (additionalDistanceUnit > 0) {// additional distance.
                                        accumDeltaD += MiniAVLService.deltaDistance;// accumulating deltad till it crosses additionalDistanceUnit
                                        // Example: with the default unit 0.2 and cost 0.4, an
                                        // accumulated 0.45 charges two units (0.8) and leaves
                                        // 0.05.
                                        distanceCost = ((int) (StaticFunctions.round(accumDeltaD, 3) / additionalDistanceUnit)) * additionalDistanceUnitCost;// cost of the whole distance units accumulated.

                                        if (StaticFunctions.round(accumDeltaD, 3) >= additionalDistanceUnit) {// a distance unit was charged, so restart time accumulation.
                                            accumDeltaT = 0.0;
                                        }
                                        accumDeltaD = (StaticFunctions.round(accumDeltaD, 3) % additionalDistanceUnit);// keep the remainder below one unit.
                                    }
                                    // whichever is greater is cummulated to the final fare value.
                                    if (isSoftMeterTimedOFF) {
                                        meterValue += distanceCost;
                                    } else {
                                        // Only the larger of the two costs is added per tick, so
                                        // time and distance are never both charged in the same
                                        // tick.
                                        meterValue += (distanceCost > timeCost) ? distanceCost : timeCost;
                                    }
                                }
                            }
                            if (fare_callback != null) {
                                fare_callback.onFareChanged(_tripNumber, meterValue, tripTotalDistance, tripTotalTime);
                            }
                            // finish resets this counter, so the next start sets meterValue back
                            // to the pickup fee.
                            tickCount++;
                        }
                    } catch (Exception e) {
                        // Caught here because an exception escaping run would stop all later
                        // scheduled runs of this task.
                        e.printStackTrace();
                    }
                }

            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Cancels the shared task, even one started by another instance. The totals and meterValue are
     * left as they are.
     */
    public void finish() {// reset value call.
        if (future != null) {
            future.cancel(true);
            tickCount = 0;
        }
    }

    public void setSoftMeterMON(boolean isSoftMeterMON) {
        this.isSoftMeterMON = isSoftMeterMON;
    }

    public void setSoftMeterTimedOFF(boolean isSoftMeterTimedOFF) {
        this.isSoftMeterTimedOFF = isSoftMeterTimedOFF;
    }

    /**
     * Invoked on the scheduler thread, not the UI thread, once per active tick.
     */
    private FareUpdateCallback fare_callback;

    public void setFareUpdateCallback(FareUpdateCallback callback) {
        this.fare_callback = callback;
    }

    interface FareUpdateCallback {
        void onFareChanged(String _tripNumber, double meterValue, double tripTotalDistance, double tripTotalTime);
    }
}
