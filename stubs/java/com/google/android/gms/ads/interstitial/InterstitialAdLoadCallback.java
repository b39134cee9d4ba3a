/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads; the served 25.5.0 does not
 * resolve and 19.0.1 lacks the calls the app makes), an ad service: no ad is fetched or displayed here.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
