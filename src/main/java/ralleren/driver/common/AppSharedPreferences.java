/*
 * Wraps Android SharedPreferences in static helpers that read and write the logged-in driver, a
 * temporary driver pair, the push token record, server addresses, GPS coordinates and generic
 * typed values. Data lives in three named stores, DRIVERPREF, GCMPREF and SETTINGSPREF, plus the
 * app's default store. On entry, each method repoints the shared static field at the store it
 * needs, either directly or through the helpers it calls. Writes go through apply(), so they show
 * in memory at once and reach disk later. The five driver methods catch any Exception and pass a
 * text to the given ExceptionListener, or to LocalExceptions when none is given, then return null
 * or nothing.
 */
package ralleren.driver.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.firebase.iid.FirebaseInstanceId;

import ralleren.driver.R;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.interfaces.RegisterGCMListener;
import ralleren.driver.models.Driver;

import java.util.ArrayList;
import java.util.Map;

public class AppSharedPreferences {

    /**
     * Holds whichever store the last call used; each method overwrites it on entry, so code
     * outside this class cannot rely on which file it points at.
     */
    public static SharedPreferences cabDispatchSharedPreferences;

    /**
     * Returns a Driver only when DRIVERNUMBER is present, which is what marks a logged-in driver;
     * otherwise, and after any exception, it returns null. A missing VEHICLENUMBER comes back as
     * the literal text "null", not a null reference.
     */
    public static Driver getDriverFromSharedPreferences(Context mcontext, ExceptionListener exceptionListener) {
        Driver mDriver = null;
        try {

            cabDispatchSharedPreferences = mcontext.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);

            //Check for Logged In User
            if (cabDispatchSharedPreferences.contains("DRIVERNUMBER")) {
                mDriver = new Driver();
                mDriver.setDriverNumber(cabDispatchSharedPreferences.getString("DRIVERNUMBER", "null"));
                mDriver.setVehicleNumber(cabDispatchSharedPreferences.getString("VEHICLENUMBER", "null"));
            }
        } catch (Exception mex) {
            String exception = "[Exception in AppSharedPreferences:getDriverFromSharedPreferences] \n[" + mex.getLocalizedMessage() + "]";
            // The listener takes precedence and LocalExceptions is only the fallback; a fresh
            // instance is created for each failure, so each fallback call starts its own log
            // writer thread.
            if (exceptionListener != null) {
                exceptionListener.callBackExceptionListener(exception, false);
            } else {
                new LocalExceptions().LogException(mcontext, null, exception, false);
            }
            mex.printStackTrace();
            mDriver = null;
        }
        return mDriver;
    }

    /**
     * Stores the pair under TEMP keys beside the logged-in keys in DRIVERPREF, so saving them does
     * not make getDriverFromSharedPreferences report a login.
     */
    public static void setTemporaryDriverDetails(Context mcontext, String driverNumber, String VehicleNum, ExceptionListener exceptionListener) {
        try {

            cabDispatchSharedPreferences = mcontext.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();

            editor.putString("DRIVERNUMBERTEMP", driverNumber);
            editor.putString("VEHICLENUMBERTEMP", VehicleNum);

            editor.apply();

        } catch (Exception mex) {
            String exception = "[Exception in  AppSharedPreferences:setTemporaryDriverDetails]\n[" + mex.getLocalizedMessage() + "]";
            if (exceptionListener != null) {
                exceptionListener.callBackExceptionListener(exception, false);
            } else {
                new LocalExceptions().LogException(mcontext, null, exception, false);
            }
            mex.printStackTrace();

        }
    }

    /**
     * Returns a two-item list with the driver number at index 0 and the vehicle number at index 1,
     * or null when DRIVERNUMBERTEMP was never saved or reading fails. Example: after
     * setTemporaryDriverDetails(ctx, "D7", "V3", l) the result is ["D7", "V3"].
     */
    public static ArrayList<String> getTemporaryDriverDetails(Context mcontext, ExceptionListener exceptionListener) {
        ArrayList<String> driverData = null;
        try {

            cabDispatchSharedPreferences = mcontext.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);

            //Check for temporary driver details
            if (cabDispatchSharedPreferences.contains("DRIVERNUMBERTEMP")) {
                driverData = new ArrayList<>();
                driverData.add(cabDispatchSharedPreferences.getString("DRIVERNUMBERTEMP", "null"));
                driverData.add(cabDispatchSharedPreferences.getString("VEHICLENUMBERTEMP", "null"));
            }
        } catch (Exception mex) {
            String exception = "[Exception in AppSharedPreferences:getTemporaryDriverDetails] \n[" + mex.getLocalizedMessage() + "]";
            if (exceptionListener != null) {
                exceptionListener.callBackExceptionListener(exception, false);
            } else {
                new LocalExceptions().LogException(mcontext, null, exception, false);
            }
            mex.printStackTrace();
            driverData = null;
        }
        return driverData;
    }

    /**
     * Writing DRIVERNUMBER is what later makes getDriverFromSharedPreferences return a driver. A
     * null user throws inside the try and is reported rather than thrown to the caller.
     */
    public static void setDriverToSharedPreferences(Context mcontext, Driver user, ExceptionListener exceptionListener, String pin) {
        try {

            cabDispatchSharedPreferences = mcontext.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
            // Android treats putString with a null value as a removal, so a driver whose number is
            // null leaves no DRIVERNUMBER key and reads back as logged out.
            editor.putString("DRIVERNUMBER", user.getDriverNumber());
            editor.putString("VEHICLENUMBER", user.getVehicleNumber());
            editor.putString("LOGINPIN", pin);
            editor.apply();

        } catch (Exception mex) {
            String exception = "[Exception in AppSharedPreferences:setDriverToSharedPreferences] \n[" + mex.getLocalizedMessage() + "]";
            if (exceptionListener != null) {
                exceptionListener.callBackExceptionListener(exception, false);
            } else {
                new LocalExceptions().LogException(mcontext, null, exception, false);
            }
            mex.printStackTrace();

        }
    }

    /**
     * Clears the whole DRIVERPREF store, so the temporary pair and LOGINPIN are removed along with
     * the logged-in driver.
     */
    public static void clearDriverFromSharedPreferences(Context mcontext, ExceptionListener exceptionListener) {
        try {

            cabDispatchSharedPreferences = mcontext.getSharedPreferences("DRIVERPREF", Context.MODE_PRIVATE);

            cabDispatchSharedPreferences.edit().clear().apply();

        } catch (Exception mex) {
            String exception = "[Exception in AppSharedPreferences:clearDriverFromSharedPreferences] \n[" + mex.getLocalizedMessage() + "]";
            if (exceptionListener != null) {
                exceptionListener.callBackExceptionListener(exception, false);
            } else {
                new LocalExceptions().LogException(mcontext, null, exception, false);
            }
            mex.printStackTrace();

        }
    }

    /**
     * Fetches the Firebase token on a background thread, caches it in
     * StaticDeclarations.GCM_REG_ID and records it in GCMPREF. The listener is told only on
     * success, after the task returns to the main thread.
     */
    public static void registerGCMInBackground(final String project_id, final Context mcontext, final ExceptionListener exceptionListener, final RegisterGCMListener registerGCMListener) {
        cabDispatchSharedPreferences = mcontext.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE);
        // the background task keeps its own reference: other calls repoint the shared field meanwhile.
        final SharedPreferences gcmSharedPreferences = cabDispatchSharedPreferences;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {

                    StaticDeclarations.GCM_REG_ID = FirebaseInstanceId.getInstance().getToken();
                    msg = "Device registered\nID = " + StaticDeclarations.GCM_REG_ID;

                    // Token, current version code and a false GCMIdSentToBackend flag go into a
                    // single edit, so they are applied together.
                    gcmSharedPreferences.edit().putString("GCM_REG_ID", StaticDeclarations.GCM_REG_ID).putInt("APP_VERSION_CODE", StaticFunctions.getAppVersionCode()).putBoolean("GCMIdSentToBackend", false).apply();

                } catch (Exception mex) {
                    msg = "Error :" + mex.getMessage();
                    // Failures here are reported only through the listener; unlike the driver
                    // methods, there is no LocalExceptions fallback.
                    String exception = "[Exception in AppSharedPreferences:registerGCMInBackground] \n[" + mex.getLocalizedMessage() + "]";
                    if (exceptionListener != null) {
                        exceptionListener.callBackExceptionListener(exception, false);
                    }
                    gcmSharedPreferences.edit().putBoolean("GCMIdSentToBackend", true).apply();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String result) {
                // The callback fires only if the result contains the text of the deviceregistered
                // string resource. The success message built above and that resource must
                // therefore stay in step, and the error text must not contain it.
                if (result.contains(mcontext.getString(R.string.deviceregistered))) {
                    if (registerGCMListener != null) {
                        registerGCMListener.GCMRegistrationResponseReceived();
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Returns Integer.MIN_VALUE when no version was stored. Android version codes are positive, so
     * a caller comparing this against the current version sees a mismatch before the first
     * registration.
     */
    public static int getRegisteredVersionCode(Context mcontext) {
        cabDispatchSharedPreferences = mcontext.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE);
        return cabDispatchSharedPreferences.getInt("APP_VERSION_CODE", Integer.MIN_VALUE);
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public static String getRegisteredGCMToken(Context mcontext) {
        cabDispatchSharedPreferences = mcontext.getSharedPreferences("GCMPREF", Context.MODE_PRIVATE);
        return cabDispatchSharedPreferences.getString("GCM_REG_ID", "");
    }

    /**
     * Loads the primary host and port into AppConstants, falling back to the built-in host and
     * port 2015. The port is kept as text and parsed here, so a stored non-numeric port throws
     * NumberFormatException out of this method, which has no catch. When the host equals the
     * built-in one, ignoring case, the current values are written back. Example: on a fresh
     * install SDHS_IP becomes the default host and SDHS_PORT becomes 2015, and both are then
     * persisted.
     */
    public static void getPrimarySDHSIP(Context mcontext) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        AppConstants.SDHS_IP = cabDispatchSharedPreferences.getString("PRIMARYSDHSIP", "sdhs.dispatch.example");
        AppConstants.SDHS_PORT = Integer.valueOf(cabDispatchSharedPreferences.getString("PRIMARYSDHSPORT", "2015"));
        if (AppConstants.SDHS_IP.equalsIgnoreCase("sdhs.dispatch.example")) {
            setPrimarySDHSIP(mcontext);
        }
    }

    /**
     * Persists whatever AppConstants currently holds. The port goes in as text because
     * getPrimarySDHSIP reads it with getString and parses it.
     */
    public static void setPrimarySDHSIP(Context mcontext) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putString("PRIMARYSDHSIP", AppConstants.SDHS_IP);
        editor.putString("PRIMARYSDHSPORT", Integer.toString(AppConstants.SDHS_PORT));
        editor.apply();
    }

    public static void getPrimarySDHSAPIUrl(Context mcontext) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        String sdhsApiIP = cabDispatchSharedPreferences.getString("PRIMARYSERVERIP", "sdhsapi.dispatch.example/api");
        AppConstants.SDHS_API_URL = "https://" + sdhsApiIP;
        AppConstants.SDHS_API_IP = sdhsApiIP;
        if (AppConstants.SDHS_API_IP.equalsIgnoreCase("sdhsapi.dispatch.example/api")) {
            setPrimarySDHSAPIUrl(mcontext);
        }
    }

    public static void setPrimarySDHSAPIUrl(Context mcontext) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();

        editor.putString("PRIMARYSERVERIP", AppConstants.SDHS_API_IP);

        editor.apply();
    }

    /**
     * SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit pattern
     * in a long. Reading them back with getDouble under GPSLAT and GPSLONG recovers the exact
     * value. A null argument throws when unboxed.
     */
    public static void setGPSLatLong(Context mcontext, Double lat, Double lon) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putLong("GPSLAT", Double.doubleToRawLongBits(lat));
        editor.putLong("GPSLONG", Double.doubleToRawLongBits(lon));
        editor.apply();
    }


    public static String getString(Context mcontext, String key, String DefaultValue) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        return cabDispatchSharedPreferences.getString(key, DefaultValue);
    }

    public static void setString(Context mcontext, String key, String value) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putString(key, value);

        editor.apply();
    }

    /**
     * DefaultValue is unboxed, so a null default throws. A key stored under another type makes
     * getInt throw ClassCastException.
     */
    public static Integer getInteger(Context mcontext, String key, Integer DefaultValue) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        return cabDispatchSharedPreferences.getInt(key, DefaultValue);
    }

    public static void setInteger(Context mcontext, String key, Integer value) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }


    public static Boolean getBoolean(Context mcontext, String key, boolean DefaultValue) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        return cabDispatchSharedPreferences.getBoolean(key, DefaultValue);
    }

    public static void setBoolean(Context mcontext, String key, boolean value) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    /**
     * Blanks the four secondary server and company values and turns secondary mode off in both the
     * static flag and the store. The flag is set first so the saved value matches it. Each helper
     * call applies its own edit, six in all.
     */
    public static void resetSecondaryAppModeSettings(Context mcontext) {
        AppSharedPreferences.setString(mcontext, "SECONDARYSDHSIP", "");
        AppSharedPreferences.setString(mcontext, "SECONDARYSDHSPORT", "");
        AppSharedPreferences.setString(mcontext, "SECONDARYSERVERIP", "");
        AppSharedPreferences.setString(mcontext, "SECONDARYCOMPANYNAME", "");
        StaticDeclarations.isSecondaryAppMode = false;
        AppSharedPreferences.setBoolean(mcontext, "IS_SECONDARY_APP_MODE", StaticDeclarations.isSecondaryAppMode);
        AppSharedPreferences.setBoolean(mcontext, "IS_BREAK_THEME", false);
    }

    @NonNull
    public static Double getDouble(Context mcontext, String key, Double DefaultValue) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        // The default is converted to bits before the lookup, so an absent key returns it
        // unchanged. Example: a default of 1.5 becomes 0x3FF8000000000000 and converts straight
        // back to 1.5.
        return Double.longBitsToDouble(cabDispatchSharedPreferences.getLong(key, Double.doubleToRawLongBits(DefaultValue)));
    }

    public static void setDouble(Context mcontext, String key, Double value) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.apply();
    }

    /**
     * Returns every entry of SETTINGSPREF; Android documents the returned map as one callers must
     * not modify.
     */
    public static Map<String, ?> getSettings(Context mcontext) {
        cabDispatchSharedPreferences = mcontext.getSharedPreferences("SETTINGSPREF", Context.MODE_PRIVATE);
        return cabDispatchSharedPreferences.getAll();
    }

    @NonNull
    public static Boolean getSetting(Context mcontext, String key, Boolean defaultVal) {
        cabDispatchSharedPreferences = mcontext.getSharedPreferences("SETTINGSPREF", Context.MODE_PRIVATE);
        return cabDispatchSharedPreferences.getBoolean(key, defaultVal);
    }

    /**
     * Writes all entries in one edit that is applied once. A null map, or a null value that fails
     * on unboxing, throws before apply, so nothing from the batch is saved.
     */
    public static void setSettings(Context mcontext, Map<String, Boolean> data) {
        cabDispatchSharedPreferences = mcontext.getSharedPreferences("SETTINGSPREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        for (Map.Entry<String, Boolean> pair : data.entrySet()) {
            editor.putBoolean(pair.getKey(), pair.getValue());
        }

        editor.apply();
    }


    /**
     * A null DefaultValue throws on unboxing.
     */
    @NonNull
    public static Long getLong(Context mcontext, String key, Long DefaultValue) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        return cabDispatchSharedPreferences.getLong(key, DefaultValue);
    }

    public static void setLong(Context mcontext, String key, Long value) {
        cabDispatchSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mcontext);
        SharedPreferences.Editor editor = cabDispatchSharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
