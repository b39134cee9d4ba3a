/*
 * Stand-in for the Google Play Billing Library client (com.android.billingclient:billing 4.0.0), whose
 * client talks to the Play Store on a device.
 * The store's answer: a BillingClient.BillingResponseCode and a message.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
