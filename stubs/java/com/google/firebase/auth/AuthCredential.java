/*
 * Stand-in for Firebase Authentication's AuthCredential (com.google.firebase:firebase-auth, not served
 * here): the email and password a user gives to prove who they are again.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
