/*
 * Fixed values shared by the billing code: integer error codes, the two product type strings and
 * the string keys for fields of purchase and product responses. Every member is a static final
 * constant set from a literal, so callers inline the values at build time.
 */
package com.soltaro.bingoplus.utils.billing;

/**
 * Billing constants
 */
public class Constants {

    /** In App Billing. */

    public static final int BILLING_ERROR_FAILED_LOAD_PURCHASES = 100;
    /**
     * The codes are not contiguous (105, 107 to 109, 113 and 114 are unused here), so a new code
     * should be checked against every listed value rather than taken as the next number.
     */
    public static final int BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE = 101;
    public static final int BILLING_ERROR_INVALID_SIGNATURE = 102;
    /**
     * Deprecated, so any use draws a warning at build time, but the value 103 stays taken.
     */
    @Deprecated
    public static final int BILLING_ERROR_LOST_CONTEXT = 103;
    public static final int BILLING_ERROR_INVALID_MERCHANT_ID = 104;
    public static final int BILLING_ERROR_PRODUCT_ID_NOT_SPECIFIED = 106;
    public static final int BILLING_ERROR_CONSUME_FAILED = 111;
    public static final int BILLING_ERROR_SKUDETAILS_FAILED = 112;
    public static final int BILLING_ERROR_OTHER_ERROR = 110;
    public static final int BILLING_ERROR_FAILED_TO_ACKNOWLEDGE_PURCHASE = 115;

    public static final String PRODUCT_TYPE_MANAGED = "inapp";
    public static final String PRODUCT_TYPE_SUBSCRIPTION = "subs";

    public static final String RESPONSE_PRODUCT_ID = "productId";
    public static final String RESPONSE_PURCHASE_TIME = "purchaseTime";
    public static final String RESPONSE_PURCHASE_STATE = "purchaseState";
    public static final String RESPONSE_PURCHASE_TOKEN = "purchaseToken";
    public static final String RESPONSE_AUTO_RENEWING = "autoRenewing";
    public static final String RESPONSE_PRICE_CURRENCY = "price_currency_code";
    /**
     * Micros are millionths of the currency unit, so 1990000 means 1.99 in the currency given
     * under price_currency_code.
     */
    public static final String RESPONSE_PRICE_MICROS = "price_amount_micros";
    public static final String RESPONSE_INTRODUCTORY_PRICE = "introductoryPrice";
    public static final String RESPONSE_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";
    public static final String RESPONSE_INTRODUCTORY_PRICE_PERIOD = "introductoryPricePeriod";
    public static final String RESPONSE_INTRODUCTORY_PRICE_MICROS = "introductoryPriceAmountMicros";
    public static final String RESPONSE_FREE_TRIAL_PERIOD = "freeTrialPeriod";
    public static final String RESPONSE_ORDER_ID = "orderId";
    public static final String RESPONSE_PACKAGE_NAME = "packageName";
    public static final String RESPONSE_TYPE = "type";
    public static final String RESPONSE_PRICE = "price";
    public static final String RESPONSE_SUBSCRIPTION_PERIOD = "subscriptionPeriod";
    public static final String RESPONSE_TITLE = "title";
    public static final String RESPONSE_DESCRIPTION = "description";
}
