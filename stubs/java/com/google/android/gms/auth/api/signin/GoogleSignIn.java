/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), a sign-in service whose real
 * client needs Google Play services on a device. The app only signs out, and no Google account is
 * signed in here, so these are just the calls of that sign-out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
