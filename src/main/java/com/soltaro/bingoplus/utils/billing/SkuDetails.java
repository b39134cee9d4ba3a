package com.soltaro.bingoplus.utils.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Comparator;

/**
 * A product as the store lists it, read from the store's product JSON.
 */
public class SkuDetails {

    /**
     * Puts the cheapest product first. bingo_PurchaseFragment sorts with it and shows products 0 to 4
     * against the 1000, 5000, 10000, 20000 and 50000 chip labels.
     */
    public static final Comparator<SkuDetails> DESCENDING_COMPARATOR = new Comparator<SkuDetails>() {
        @Override
        public int compare(SkuDetails first, SkuDetails second) {
            return Long.compare(first.priceMicros, second.priceMicros);
        }
    };

    public final String productId;
    public final String priceText;
    public final String description;
    private final long priceMicros;

    public SkuDetails(JSONObject source) throws JSONException {
        productId = source.getString(Constants.RESPONSE_PRODUCT_ID);
        priceText = source.getString(Constants.RESPONSE_PRICE);
        description = source.optString(Constants.RESPONSE_DESCRIPTION);
        priceMicros = source.getLong(Constants.RESPONSE_PRICE_MICROS);
    }
}
