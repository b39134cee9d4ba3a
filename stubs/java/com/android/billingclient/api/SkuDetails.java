/*
 * Stand-in for the Google Play Billing Library client (com.android.billingclient:billing 4.0.0), whose
 * client talks to the Play Store on a device.
 * A product's details as the store sends them: the JSON of one catalogue entry.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }
}
