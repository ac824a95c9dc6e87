/*
 * Receives the parsed JSON answer to an API call, tagged with its api number.
 */
package ralleren.driver.interfaces;

import org.json.JSONObject;

public interface CallbackResponseListener {
    void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess);
}
