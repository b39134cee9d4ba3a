/*
 * Stand-in for Facebook Login (com.facebook.android:facebook-login), a sign-in service: the served SDK
 * refuses to start without a Facebook app id and its init provider, and the app only signs out. No
 * Facebook session exists here, so logging out has nothing to end.
 */
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
    }
}
