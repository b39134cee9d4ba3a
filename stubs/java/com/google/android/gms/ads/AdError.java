/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads; the served 25.5.0 does not
 * resolve and 19.0.1 lacks the calls the app makes), an ad service: no ad is fetched or displayed here.
 * An error of the ad service.
 */
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + ", Message: " + message + ", Domain: " + domain + " }";
    }
}
