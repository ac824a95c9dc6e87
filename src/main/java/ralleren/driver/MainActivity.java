/*
 * Runs the driver's main screen and wires the app together at start-up. onCreate publishes the
 * application context and this activity as the app-wide callback, loads the server addresses,
 * binds MiniAVLService and starts push registration. When registration reports back, the handshake
 * is posted, and its answer is kept in StaticDeclarations.handShakeResponse. The meter toggle
 * builds a Softmeter from stored fare values, and its fare updates come back through
 * onFareChanged. JSON and network errors go to callBackExceptionListener, which hands them to
 * LocalExceptions on the UI thread.
 */
package ralleren.driver;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.LocalExceptions;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;
import ralleren.driver.interfaces.RegisterGCMListener;
import ralleren.driver.models.HandShakeResponse;
import ralleren.driver.services.MiniAVLService;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements CallbackResponseListener, ExceptionListener, RegisterGCMListener, Softmeter.FareUpdateCallback {
    /**
     * Static, so it can be reached without this activity; it is null until onServiceConnected runs
     * and null again after a disconnect, so readers must check it.
     */
    public static MiniAVLService serviceObj;
    private CoordinatorLayout coordinatorLayout;
    private TextView tv_fare;
    private ToggleButton timeOffBtn;
    private Softmeter softmeter;

    private final ServiceConnection avlServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because MiniAVLService.onBind returns an AVLBinder.
            serviceObj = ((MiniAVLService.AVLBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceObj = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        tv_fare = findViewById(R.id.tv_fare);
        timeOffBtn = findViewById(R.id.timeOffBtn);
        // Both statics are set before the service is bound: appTextToSpeech builds its engine on
        // GLOBAL_CONTEXT, and MiniAVLService sends the server's answers to offer posts to
        // globalCallBack, so those answers reach callbackResponseReceived below.
        StaticDeclarations.GLOBAL_CONTEXT = getApplicationContext();
        StaticDeclarations.globalCallBack = this;
        // The return values are dropped; these calls store the build defaults and load any stored
        // API address into AppConstants.SDHS_API_URL. They must run before the handshake post,
        // which reads that URL.
        AppSharedPreferences.getPrimarySDHSIP(this);
        AppSharedPreferences.getPrimarySDHSAPIUrl(this);
        // MiniAVLService requests GPS updates only if fine location is already granted when it is
        // created.
        requestPermissions(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION"}, 1);
        // BIND_AUTO_CREATE creates the service if it is not running; onDestroy unbinds it.
        bindService(new Intent(this, MiniAVLService.class), avlServiceConnection, BIND_AUTO_CREATE);
        // The last argument is the RegisterGCMListener, so GCMRegistrationResponseReceived runs on
        // this activity once the token is registered.
        AppSharedPreferences.registerGCMInBackground(BuildConfig.APPLICATION_ID, this, this, this);

        ((ToggleButton) findViewById(R.id.meterBtn)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchMeter(isChecked);
            }
        });
        timeOffBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (softmeter != null) {
                    softmeter.setSoftMeterTimedOFF(isChecked);
                }
            }
        });
    }

    /**
     * Meter on starts a Softmeter for the stored trip with the stored fares; meter off finishes it.
     */
    private void switchMeter(boolean isOn) {
        if (isOn) {
            // Each meter-on builds a new Softmeter; keys never stored fall back to the literal
            // defaults, e.g. an empty trip number and 0.0 pickup fee.
            softmeter = new Softmeter(AppSharedPreferences.getString(this, "TRIPNUMBER", ""),
                    AppSharedPreferences.getDouble(this, "AMBPICKUPFEE", 0.0), AppSharedPreferences.getDouble(this, "PUMILES", 0.0),
                    AppSharedPreferences.getDouble(this, "PUTIME", 0.0), AppSharedPreferences.getDouble(this, "ADDITIONALPASSENGERFEE", 1.0),
                    AppSharedPreferences.getDouble(this, "ADDITIONALDISTANCEUNIT", 0.2), AppSharedPreferences.getDouble(this, "ADDITIONALDISTANCEUNITCOST", 0.4),
                    AppSharedPreferences.getDouble(this, "ADDITIONALTIMEUNIT", 1.07), AppSharedPreferences.getDouble(this, "ADDITIONALTIMEUNITCOST", 0.5),
                    AppSharedPreferences.getDouble(this, "INITIALEXTRA", 0.0), AppSharedPreferences.getDouble(this, "EXTRASJUMP", 0.25));
            // The callback and time-off state are set before startFareCalculation, so the first
            // update has a receiver and the current toggle applies.
            softmeter.setFareUpdateCallback(this);
            softmeter.setSoftMeterTimedOFF(timeOffBtn.isChecked());
            softmeter.setSoftMeterMON(true);
            softmeter.startFareCalculation();
        } else if (softmeter != null) {
            softmeter.setSoftMeterMON(false);
            softmeter.finish();
        }
    }

    @Override
    public void onFareChanged(String _tripNumber, final double meterValue, double tripTotalDistance, double tripTotalTime) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so the view is set on
        // the UI thread whatever thread Softmeter calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only meterValue is shown; distance and time are ignored.
                tv_fare.setText(String.format(getString(R.string.fare), meterValue));
            }
        });
    }

    /**
     * Sends the handshake once the push token is registered.
     */
    @Override
    public void GCMRegistrationResponseReceived() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("MsgTag", StaticFunctions.getDateTime());
        data.put("DeviceNum", StaticFunctions.getDeviceID(this));
        data.put("GCMRegID", StaticDeclarations.GCM_REG_ID);
        // Api 1 maps to the HandShake endpoint; the answer is not cached and times out after 30
        // seconds without a retry.
        new HttpVolleyRequests(this, this, this).postHttp(1, data, false, 30);
    }

    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {
        try {
            // Handshake answers are stored whatever isSuccess says; HttpVolleyRequests passes 1 on
            // every parsed answer.
            if (apiCalled == 1) {
                // If SDGeneralSettings is missing, the constructor throws and the earlier value,
                // null before the first handshake, stays.
                StaticDeclarations.handShakeResponse = new HandShakeResponse(jsonResponse);
            } else if (!jsonResponse.getString("responseMessage").isEmpty()) {
                StaticFunctions.showToast(this, jsonResponse.getString("responseMessage"), Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            String exception = "[Exception in MainActivity:callbackResponseReceived] \n[" + e.getLocalizedMessage() + "]";
            callBackExceptionListener(exception, false);
            e.printStackTrace();
        }
    }

    @Override
    public void callBackExceptionListener(final String exceptionMessage, final boolean isHighPriority) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // LocalExceptions gets the coordinatorLayout and is run on the UI thread.
                new LocalExceptions().LogException(MainActivity.this, coordinatorLayout, exceptionMessage, isHighPriority);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate.
        unbindService(avlServiceConnection);
        super.onDestroy();
    }
}
