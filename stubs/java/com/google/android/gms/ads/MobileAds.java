/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads; the served 25.5.0 does not
 * resolve and 19.0.1 lacks the calls the app makes), an ad service: no ad is fetched or displayed here.
 * initialize answers at once, on the main thread after the call has returned.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                    @Override
                    public String toString() {
                        return "InitializationStatus: ready";
                    }
                });
            }
        });
    }
}
