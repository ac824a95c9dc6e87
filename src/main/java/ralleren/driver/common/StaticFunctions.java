/*
 * Static helpers shared across the app: rounding, text-to-speech, a permission check, the device
 * id, a timestamp format, toasts and snackbars, the version code, and a refresh of the offer
 * window. The speech fields hold one engine, which is rebuilt when GLOBAL_CONTEXT changes, plus a
 * queue of texts that wait until the engine is ready.
 */
package ralleren.driver.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import ralleren.driver.BuildConfig;
import ralleren.driver.services.FloatingService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class StaticFunctions {

    private static TextToSpeech textToSpeech;
    private static Context textToSpeechContext;
    private static boolean isTextToSpeechReady = false;
    // texts asked for before the speech engine is ready.
    private static final ArrayList<String> textsToSpeak = new ArrayList<>();

    public static double round(double value, int places) {
        // BigDecimal.valueOf works on the double's shortest decimal form, so round(2.675, 2) gives
        // 2.68 rather than rounding the binary value down.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Speaks the text with the engine of StaticDeclarations.GLOBAL_CONTEXT, once the engine is ready.
     */
    public static void appTextToSpeech(String text) {
        // A new engine is built when none exists yet or GLOBAL_CONTEXT has changed; texts still
        // queued for the old engine are dropped.
        if (textToSpeech == null || textToSpeechContext != StaticDeclarations.GLOBAL_CONTEXT) {
            textToSpeechContext = StaticDeclarations.GLOBAL_CONTEXT;
            isTextToSpeechReady = false;
            textsToSpeak.clear();
            textToSpeech = new TextToSpeech(textToSpeechContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    isTextToSpeechReady = status == TextToSpeech.SUCCESS;
                    // Queued texts are spoken in request order with QUEUE_ADD, behind anything
                    // already playing.
                    for (String pending : textsToSpeak) {
                        textToSpeech.speak(pending, TextToSpeech.QUEUE_ADD, null, null);
                    }
                    textsToSpeak.clear();
                }
            });
        }
        // Before onInit, texts wait in textsToSpeak; after it, QUEUE_ADD keeps new text from
        // cutting off earlier speech.
        if (isTextToSpeechReady) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } else {
            textsToSpeak.add(text);
        }
    }

    public static boolean isPermissionAvailable(Context mcontext, String permission) {
        return mcontext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The phone's device id, or "" where there is none or it may not be read.
     */
    public static String getDeviceID(Context mcontext) {
        try {
            // getDeviceId throws SecurityException when READ_PHONE_STATE is not granted; the catch
            // turns that into "", so the handshake sends an empty DeviceNum.
            String deviceId = ((TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return deviceId == null ? "" : deviceId;
        } catch (SecurityException mex) {
            return "";
        }
    }

    public static String getDateTime() {
        // A fresh formatter on each call means callers on other threads share none; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void showToast(Context mcontext, String text, int duration) {
        Toast.makeText(mcontext, text, duration).show();
    }

    /**
     * Shows the text; where isDismissible, with an action of actionText that dismisses it.
     */
    public static void createSnackBar(CoordinatorLayout coordinatorLayout, String text, String actionText, int duration, boolean isDismissible) {
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, text, duration);
        // Without isDismissible, actionText is ignored and the bar goes away only after its
        // duration.
        if (isDismissible) {
            snackbar.setAction(actionText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        snackbar.show();
    }

    public static int getAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Starts the floating service again, so that its window shows StaticDeclarations.tripOfferArrayList
     * as it is now, or closes once the list is empty.
     */
    public static void refreshFloatingService(Context mcontext) {
        // startService on a running service only calls onStartCommand again, which makes the
        // window re-read the list.
        mcontext.startService(new Intent(mcontext, FloatingService.class));
    }
}
