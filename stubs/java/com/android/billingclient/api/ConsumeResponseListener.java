/*
 * Stand-in for the Google Play Billing Library client (com.android.billingclient:billing 4.0.0), whose
 * client talks to the Play Store on a device.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
