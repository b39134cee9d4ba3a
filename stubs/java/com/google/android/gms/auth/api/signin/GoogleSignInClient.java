/*
 * Stand-in for Google Sign-In (com.google.android.gms:play-services-auth), a sign-in service whose real
 * client needs Google Play services on a device. The app only signs out, and no Google account is
 * signed in here, so these are just the calls of that sign-out.
 * signOut() answers with a play-services Task that succeeds on the main thread after the call has
 * returned.
 */
package com.google.android.gms.auth.api.signin;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<Void> signOut() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}
