/*
 * Stand-in for Firebase Authentication's signed-in user (com.google.firebase:firebase-auth, not served
 * here): an account of the in-memory FirebaseAuth stand-in, with the calls the app makes.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final String email;
    String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Refuses a password under 6 characters, as Firebase does. */
    public Task<Void> updatePassword(final String password) {
        return FirebaseAuth.complete(new FirebaseAuth.Answer<Void>() {
            @Override
            public Void answer() throws Exception {
                FirebaseAuth.checkPassword(password);
                FirebaseUser.this.password = password;
                return null;
            }
        });
    }

    /** Refuses a credential of another email or with a wrong password, as Firebase does. */
    public Task<Void> reauthenticate(final AuthCredential credential) {
        return FirebaseAuth.complete(new FirebaseAuth.Answer<Void>() {
            @Override
            public Void answer() throws Exception {
                if (credential.email == null || !credential.email.equalsIgnoreCase(email)) {
                    throw new Exception("The supplied credentials do not correspond to the previously signed in user.");
                }
                if (credential.password == null || !credential.password.equals(password)) {
                    throw new Exception("The password is invalid or the user does not have a password.");
                }
                return null;
            }
        });
    }

    /** Removes the account; a signed-in user is signed out with it. */
    public Task<Void> delete() {
        return FirebaseAuth.complete(new FirebaseAuth.Answer<Void>() {
            @Override
            public Void answer() throws Exception {
                FirebaseAuth.getInstance().delete(FirebaseUser.this);
                return null;
            }
        });
    }
}
