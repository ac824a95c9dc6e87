/*
 * Runs as a JUnit test but asserts nothing: it starts the app against the given server and prints
 * the API URL, whether the AVL service is bound, the push token, the two handshake flags and each
 * TextView's text under the coordinator layout.
 */
package ralleren.driver;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ralleren.driver.common.AppConstants;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.models.HandShakeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against a running dispatch server:
 * mvn -q test -Dtest=AppLauncher -Dserver=127.0.0.1:8099/api
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Walks the view tree depth-first, in child order, printing only TextViews.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = Host.startApp(System.getProperty("server", "127.0.0.1:8099/api"));
        System.out.println("API: " + AppConstants.SDHS_API_URL);
        // serviceObj is null until the bind has connected.
        System.out.println("AVL service bound: " + (MainActivity.serviceObj != null));
        System.out.println("push token: " + StaticDeclarations.GCM_REG_ID);
        // handShakeResponse is null until the handshake answer has arrived.
        HandShakeResponse.SDGeneralSettings settings = StaticDeclarations.handShakeResponse.getSDGeneralSettings();
        System.out.println("handshake settings: ShowAddressOnTripOffer=" + settings.isShowAddressOnTripOffer()
                + ", AllowDetailedLogInFileAndSQL=" + settings.isAllowDetailedLogInFileAndSQL());
        System.out.println("screen:");
        print(activity.findViewById(R.id.coordinatorLayout));
    }
}
