package com.soltaro.bingoplus.utils.billing;

/**
 * A purchase as the store reported it: the purchase JSON and the store's signature of it.
 */
public class PurchaseInfo {

    public final String responseData;
    public final String signature;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
    }
}
