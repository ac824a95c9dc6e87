package ralleren.driver.common;

import android.content.Context;

import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.models.HandShakeResponse;
import ralleren.driver.models.TripOffer;

import java.util.ArrayList;

public class StaticDeclarations {
    public static Context GLOBAL_CONTEXT;
    // the dispatch server's answer to the handshake; null until it arrives.
    public static HandShakeResponse handShakeResponse;
    // the offers on show in the floating window.
    public static final ArrayList<TripOffer> tripOfferArrayList = new ArrayList<>();
    public static String GCM_REG_ID = "";
    public static boolean isSecondaryAppMode = false;
    // answers to app-wide requests.
    public static CallbackResponseListener globalCallBack;
}
