/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging): the served
 * client gets a registration token only from Google's servers, which no machine here reaches. This one
 * gives one random token for the installation (kept for the process), through a play-services Task
 * that completes on the main thread after the call has returned.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static FirebaseMessaging instance;

    private final String token;
    private boolean autoInitEnabled;

    private FirebaseMessaging() {
        token = random(22) + ":" + random(140);
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(token);
            }
        });
        return source.getTask();
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    private static String random(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) {
            value.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        return value.toString();
    }
}
