/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads; the served 25.5.0 does not
 * resolve and 19.0.1 lacks the calls the app makes), an ad service: no ad is fetched or displayed here.
 * Ads always load here, so no LoadAdError is made by the stand-in.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
