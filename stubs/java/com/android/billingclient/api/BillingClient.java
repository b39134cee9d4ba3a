/*
 * Stand-in for the Google Play Billing Library client (com.android.billingclient:billing 4.0.0), whose
 * client talks to the Play Store on a device.
 * Only the calls the app's BillingProcessor makes are present. Connecting always succeeds; product
 * details come from the catalogue billing-catalogue.json on the class path (stubs/resources); every
 * purchase answers unpaid (USER_CANCELED), unless a test has set testPurchaseSigningKey. Each answer
 * arrives on the main thread after the call has returned.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /**
     * Set only by tests. While it is null, as always outside tests, every purchase answers
     * USER_CANCELED, as when the buyer leaves the store's sheet without paying. A test that sets it
     * to an RSA private key makes each purchase paid: the store signs the purchase with that key
     * (SHA1withRSA, as Google Play signs), and the app checks the signature against its own licence
     * key, which that test must then give as the matching public key.
     */
    public static volatile PrivateKey testPurchaseSigningKey;

    private static final String CATALOGUE = "billing-catalogue.json";

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /** The catalogue's entries for the ids asked; ids it does not list are left out, as Play does. */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<>();
                try {
                    JSONArray catalogue = new JSONArray(readCatalogue());
                    for (int i = 0; i < catalogue.length(); i++) {
                        JSONObject product = catalogue.getJSONObject(i);
                        if (params.getSkusList().contains(product.getString("productId"))
                                && params.getSkuType().equals(product.getString("type"))) {
                            details.add(new SkuDetails(product.toString()));
                        }
                    }
                } catch (IOException | JSONException e) {
                    responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ERROR, e.toString()), null);
                    return;
                }
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /** Opens the store's purchase; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        post(new Runnable() {
            @Override
            public void run() {
                PrivateKey key = testPurchaseSigningKey;
                if (key == null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled."), null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("orderId", "GPA." + UUID.randomUUID());
                    json.put("packageName", context.getPackageName());
                    json.put("productId", params.getSkuDetails().getSku());
                    json.put("purchaseTime", System.currentTimeMillis());
                    json.put("purchaseState", 0);
                    json.put("purchaseToken", UUID.randomUUID().toString());
                    json.put("quantity", 1);
                    json.put("acknowledged", false);
                    String originalJson = json.toString();
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(key);
                    signer.update(originalJson.getBytes(StandardCharsets.UTF_8));
                    String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                            Collections.singletonList(new Purchase(originalJson, signature)));
                } catch (JSONException | GeneralSecurityException e) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, e.toString()), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
            }
        });
    }

    private static String readCatalogue() throws IOException {
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
            if (in == null) {
                throw new IOException(CATALOGUE + " is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
