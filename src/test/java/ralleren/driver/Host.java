package ralleren.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import dispatch.DispatchServer;
import ralleren.driver.common.AppSharedPreferences;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.services.FloatingService;
import ralleren.driver.services.MiniAVLService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the host's part for the tests and the launcher: the dispatch stand-in, permissions, the
 * device id, the services that the app binds and starts, and the main looper.
 */
public class Host {
    public static DispatchServer server;
    private static ServiceController<FloatingService> floatingService;

    /**
     * Starts a dispatch stand-in with these general settings and the app against it, and waits
     * for the handshake.
     */
    public static MainActivity start(String... settings) throws Exception {
        if (server != null) {
            server.server.stop(0);
        }
        server = new DispatchServer(0, settings);
        return startApp("127.0.0.1:" + server.getPort() + "/api");
    }

    /**
     * Starts the app against the dispatch server at serverAddress (HOST:PORT/api), trusting the
     * stand-in's certificate, and waits for the handshake.
     */
    public static MainActivity startApp(String serverAddress) throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(DispatchServer.sslContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        StaticDeclarations.handShakeResponse = null;
        StaticDeclarations.tripOfferArrayList.clear();
        MainActivity.serviceObj = null;
        floatingService = null;
        AppSharedPreferences.setString(app, "PRIMARYSERVERIP", serverAddress);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("DEVICE-7");
        MiniAVLService avlService = Robolectric.setupService(MiniAVLService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MiniAVLService.class), avlService.onBind(null));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idleUntil(() -> StaticDeclarations.handShakeResponse != null);
        return activity;
    }

    /**
     * Runs the main looper, and the services that the app starts, at least once and until done or
     * ten seconds pass.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (floatingService == null) {
                    floatingService = Robolectric.buildService(FloatingService.class, started).create();
                }
                floatingService.startCommand(0, 0);
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The next request that the stand-in received after the handshake, or null after five seconds.
     */
    public static Map<String, String> nextRequest() throws InterruptedException {
        Map<String, String> request;
        do {
            request = server.requests.poll(5, TimeUnit.SECONDS);
        } while (request != null && request.get("endpoint").equals("HandShake"));
        return request;
    }

    /**
     * The views in windows over other apps.
     */
    public static List<View> floatingWindows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        return windowManager.getViews();
    }
}
