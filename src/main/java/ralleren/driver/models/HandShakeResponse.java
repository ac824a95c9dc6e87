/*
 * Parses the handshake JSON into nested settings objects that are read-only after construction.
 */
package ralleren.driver.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dispatch server's answer to the handshake.
 */
public class HandShakeResponse {
    private SDGeneralSettings SDGeneralSettings;

    public HandShakeResponse(JSONObject jsonResponse) throws JSONException {
        // getJSONObject throws when the key is absent, so a bad answer fails the constructor and
        // the caller's catch handles it.
        SDGeneralSettings = new SDGeneralSettings(jsonResponse.getJSONObject("SDGeneralSettings"));
    }

    public SDGeneralSettings getSDGeneralSettings() {
        return SDGeneralSettings;
    }

    public static class SDGeneralSettings {
        private boolean showAddressOnTripOffer;
        private boolean allowDetailedLogInFileAndSQL;

        public SDGeneralSettings(JSONObject settings) {
            // optBoolean gives false for a missing key, so absent flags read as off.
            showAddressOnTripOffer = settings.optBoolean("ShowAddressOnTripOffer");
            allowDetailedLogInFileAndSQL = settings.optBoolean("AllowDetailedLogInFileAndSQL");
        }

        public boolean isShowAddressOnTripOffer() {
            return showAddressOnTripOffer;
        }

        public boolean isAllowDetailedLogInFileAndSQL() {
            return allowDetailedLogInFileAndSQL;
        }
    }
}
