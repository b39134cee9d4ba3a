/*
 * Stand-in for Firebase Authentication's EmailAuthProvider (com.google.firebase:firebase-auth, not served
 * here): makes the credential of an email account.
 */
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
