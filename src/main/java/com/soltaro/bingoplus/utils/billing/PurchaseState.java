/*
 * Names the four states a recorded purchase can be in.
 */
package com.soltaro.bingoplus.utils.billing;

/**
 * Possible purchase states
 */
public enum PurchaseState {
    PurchasedSuccessfully,
    Canceled,
    Refunded,
    SubscriptionExpired;
}
