/*
 * Wraps the Play Billing client for one-time products behind two callback interfaces. The
 * constructor registers this object as the client's purchase listener, and initialize then
 * connects the client. The listing query and purchase both first ask the store for product details
 * through querySkuDetails. A launched purchase comes back through onPurchasesUpdated, which skips
 * unpaid purchases, checks each signature, tells the handler once per product id and then consumes
 * the purchase. The handler and licence key are fixed at construction and shared by every
 * callback.
 */
package com.soltaro.bingoplus.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sells the chip packs through the Play Billing client. The licence key is the app's base64 RSA
 * public key from the Play Console: a purchase counts only when the store's signature of it checks
 * against that key. Every answer reaches the handler on the main thread.
 */
public class BillingProcessor implements PurchasesUpdatedListener {

    /**
     * errorCode is either a store response code or one of Constants' codes; every call in this
     * class passes null as error.
     */
    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /**
     * The error text is the store's debug message, or the JSON parser's message when a listing
     * cannot be read.
     */
    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public String purchaseMapCode;

    private final String licenseKey;
    private final IBillingHandler handler;
    private final BillingClient billingClient;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.licenseKey = licenseKey;
        this.handler = handler;
        // Pending purchases are enabled, so the store may report a purchase before it is paid;
        // onPurchasesUpdated skips those.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Connects to the store, then calls onBillingInitialized, or onBillingError with
     * BILLING_ERROR_OTHER_ERROR when the store refuses.
     */
    public void initialize() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any code other than OK, such as a missing billing service, is reported as the
                // same generic error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handler.onBillingInitialized();
                } else {
                    handler.onBillingError(Constants.BILLING_ERROR_OTHER_ERROR, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The store's listing of the products asked for. Products the store does not list are left out.
     */
    public void getPurchaseListingDetailsAsync(ArrayList<String> productIds, final ISkuDetailsResponseListener listener) {
        querySkuDetails(productIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                // A null list counts as a failure even when the code is OK.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                    listener.onSkuDetailsError(billingResult.getDebugMessage());
                    return;
                }
                List<SkuDetails> products = new ArrayList<>();
                try {
                    // Each listing is rebuilt from its raw JSON; one unreadable entry fails the
                    // whole answer, and products read before it are dropped.
                    for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList) {
                        products.add(new SkuDetails(new JSONObject(skuDetails.getOriginalJson())));
                    }
                } catch (JSONException e) {
                    listener.onSkuDetailsError(e.getMessage());
                    return;
                }
                listener.onSkuDetailsResponse(products);
            }
        });
    }

    /**
     * Opens the store's purchase of the product. A completed purchase reaches onProductPurchased and
     * is then consumed, so the pack can be bought again; a cancelled or failed one reaches
     * onBillingError with the store's response code (1 when the user cancelled), and a fault of this
     * class with one of Constants' codes.
     */
    public void purchase(final Activity activity, String productId) {
        // A null or empty id is rejected before any store call.
        if (TextUtils.isEmpty(productId)) {
            handler.onBillingError(Constants.BILLING_ERROR_PRODUCT_ID_NOT_SPECIFIED, null);
            return;
        }
        querySkuDetails(Collections.singletonList(productId), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                // An empty list means the store does not list this id.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    handler.onBillingError(Constants.BILLING_ERROR_SKUDETAILS_FAILED, null);
                    return;
                }
                // Only one id was asked for, so the first entry is that product.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                // OK here only means the purchase screen opened; the outcome arrives later in
                // onPurchasesUpdated.
                if (billingClient.launchBillingFlow(activity, params).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handler.onBillingError(Constants.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE, null);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The store's code is passed on as is; an OK answer with a null list is reported as error
        // code 0.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            handler.onBillingError(billingResult.getResponseCode(), null);
            return;
        }
        // Purchases are handled one by one, so a bad signature on one does not stop the others.
        for (Purchase purchase : purchases) {
            // A pending purchase is not paid yet.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (!isSignatureValid(purchase)) {
                handler.onBillingError(Constants.BILLING_ERROR_INVALID_SIGNATURE, null);
                continue;
            }
            PurchaseInfo purchaseInfo = new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
            // A purchase can hold several product ids; each gets its own call with the same
            // PurchaseInfo.
            for (String productId : purchase.getSkus()) {
                handler.onProductPurchased(productId, purchaseInfo);
            }
            // Consuming comes after the handler calls; only a failed consume is reported back.
            consume(purchase);
        }
    }

    private void querySkuDetails(List<String> productIds, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productIds)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    private void consume(Purchase purchase) {
        // The store identifies the purchase to consume by its token alone.
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    handler.onBillingError(Constants.BILLING_ERROR_CONSUME_FAILED, null);
                }
            }
        });
    }

    /**
     * Google Play signs the purchase JSON with SHA1withRSA; the licence key is the public half.
     */
    private boolean isSignatureValid(Purchase purchase) {
        // With no key or no signature nothing verifies, so no purchase is accepted.
        if (TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            // The decoded key must be an X.509 SubjectPublicKeyInfo; invalid base64 throws
            // IllegalArgumentException, caught below.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the JSON exactly as the store sent it, so it must be verified
            // before any parsing or change.
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // A malformed key or signature counts as an invalid purchase rather than an exception
            // reaching the caller.
            return false;
        }
    }
}
