/*
 * Stand-in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth, not served
 * here): the result of a sign-in or account creation by the in-memory FirebaseAuth stand-in.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
