/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): a sign-in
 * service whose accounts live on Google's servers. Here the accounts are kept in memory for the
 * process (email -> password and uid). Only the calls the app makes are present; each answers with a
 * play-services Task that completes on the main thread after the call has returned, as Firebase does.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseAuth instance;

    /** Accounts by lower-cased email, as Firebase compares emails without case. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Creates the account and signs it in; refuses a taken email and a password under 6 characters. */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return complete(new Answer<AuthResult>() {
            @Override
            public AuthResult answer() throws Exception {
                synchronized (FirebaseAuth.this) {
                    String key = key(email);
                    if (accounts.containsKey(key)) {
                        throw new Exception("The email address is already in use by another account.");
                    }
                    checkPassword(password);
                    FirebaseUser user = new FirebaseUser(newUid(), email, password);
                    accounts.put(key, user);
                    currentUser = user;
                    return result(user);
                }
            }
        });
    }

    /** Signs in; refuses an unknown email or a wrong password. */
    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return complete(new Answer<AuthResult>() {
            @Override
            public AuthResult answer() throws Exception {
                synchronized (FirebaseAuth.this) {
                    FirebaseUser user = accounts.get(key(email));
                    if (user == null) {
                        throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
                    }
                    if (password == null || !password.equals(user.password)) {
                        throw new Exception("The password is invalid or the user does not have a password.");
                    }
                    currentUser = user;
                    return result(user);
                }
            }
        });
    }

    /** No mail leaves this machine: the call only refuses an email that has no account. */
    public Task<Void> sendPasswordResetEmail(final String email) {
        return complete(new Answer<Void>() {
            @Override
            public Void answer() throws Exception {
                synchronized (FirebaseAuth.this) {
                    if (!accounts.containsKey(key(email))) {
                        throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
                    }
                    return null;
                }
            }
        });
    }

    synchronized void delete(FirebaseUser user) throws Exception {
        if (accounts.remove(key(user.getEmail())) == null) {
            throw new Exception("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (currentUser == user) {
            currentUser = null;
        }
    }

    static void checkPassword(String password) throws Exception {
        if (password == null || password.length() < 6) {
            throw new Exception("The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    /** The work of a call, done when the answer arrives. */
    interface Answer<T> {
        T answer() throws Exception;
    }

    /** Runs the answer on the main thread after the caller has returned and completes the task with it. */
    static <T> Task<T> complete(final Answer<T> answer) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = answer.answer();
                } catch (Exception e) {
                    source.setException(e);
                    return;
                }
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    private static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }
}
