package ralleren.driver.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.common.StaticFunctions;
import ralleren.driver.utils.network.HttpVolleyRequests;

import java.util.Map;

/**
 * Tracks the car by GPS and sends the driver's answers to the dispatch server.
 */
public class MiniAVLService extends Service implements LocationListener {
    // miles between the last two GPS fixes; Softmeter adds it on each tick.
    public static double deltaDistance = 0.0;
    private Location lastLocation;

    // Sends each message's data map to the dispatch server, with what as the api: 112 a trip
    // offer answer, 9 a bid offer answer.
    private final Messenger mAVLMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            new HttpVolleyRequests(MiniAVLService.this, StaticDeclarations.globalCallBack, null).postHttp(msg.what, (Map<String, String>) msg.obj, false, 30);
        }
    });

    public class AVLBinder extends Binder {
        public MiniAVLService getService() {
            return MiniAVLService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (StaticFunctions.isPermissionAvailable(this, "android.permission.ACCESS_FINE_LOCATION")) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AVLBinder();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (lastLocation != null) {
            deltaDistance = lastLocation.distanceTo(location) / 1609.344;
        }
        lastLocation = location;
        AppSharedPreferences.setGPSLatLong(this, location.getLatitude(), location.getLongitude());
    }

    public Messenger getmAVLMessenger() {
        return mAVLMessenger;
    }
}
