/*
 * Each instance holds a context and two listeners; postHttp builds a form POST to
 * AppConstants.SDHS_API_URL plus an endpoint chosen from the api number, and queues it on one
 * process-wide Volley queue. A body that parses as JSON goes to callbackResponseReceived; a parse
 * failure or Volley error goes to reportException instead. The URL is read at post time, so a
 * stored address must already be loaded into AppConstants.
 */
package ralleren.driver.utils.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import ralleren.driver.common.AppConstants;
import ralleren.driver.interfaces.CallbackResponseListener;
import ralleren.driver.interfaces.ExceptionListener;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form fields to the dispatch server's API and hands its JSON answer to the callback.
 */
public class HttpVolleyRequests {
    private static RequestQueue requestQueue;
    private Context mcontext;
    private CallbackResponseListener callbackResponseListener;
    private ExceptionListener exceptionListener;

    public HttpVolleyRequests(Context mcontext, CallbackResponseListener callbackResponseListener, ExceptionListener exceptionListener) {
        this.mcontext = mcontext;
        this.callbackResponseListener = callbackResponseListener;
        this.exceptionListener = exceptionListener;
    }

    private static String getEndpoint(int apiCalled) {
        switch (apiCalled) {
            case 1:
                return "HandShake";
            case 9:
                return "BidOfferResponse";
            case 15:
                return "LogException";
            case 112:
                return "TripOfferResponse";
            default:
                // Unmapped numbers fall back to a generated name, e.g. 42 gives "Api42".
                return "Api" + apiCalled;
        }
    }

    /**
     * synchronized so two first calls can't create two queues; the application context keeps the
     * queue from holding an activity.
     */
    private static synchronized RequestQueue getRequestQueue(Context mcontext) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mcontext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * POSTs data to AppConstants.SDHS_API_URL plus the endpoint of apiCalled. shouldCache lets
     * Volley cache the answer; the request fails after timeoutSeconds, without a retry.
     */
    public void postHttp(final int apiCalled, final Map<String, String> data, boolean shouldCache, int timeoutSeconds) {
        StringRequest request = new StringRequest(Request.Method.POST, AppConstants.SDHS_API_URL + "/" + getEndpoint(apiCalled),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // isSuccess is always 1 here; failures never reach this listener.
                            callbackResponseListener.callbackResponseReceived(apiCalled, new JSONObject(response), 1);
                        } catch (JSONException mex) {
                            reportException(apiCalled, mex);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reportException(apiCalled, error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                return data;
            }
        };
        request.setShouldCache(shouldCache);
        // 30 seconds becomes 30000 ms; with 0 retries the backoff multiplier has no effect.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutSeconds * 1000, 0, 1f));
        getRequestQueue(mcontext).add(request);
    }

    private void reportException(int apiCalled, Exception mex) {
        String exception = "[Exception in HttpVolleyRequests:postHttp " + getEndpoint(apiCalled) + "] \n[" + mex + "]";
        // MiniAVLService passes null, so its failures only reach the log.
        if (exceptionListener != null) {
            exceptionListener.callBackExceptionListener(exception, false);
        } else {
            Log.w("HttpVolleyRequests", exception);
        }
    }
}
