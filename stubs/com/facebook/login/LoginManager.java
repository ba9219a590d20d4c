/*
 * Stand-in for the Facebook SDK's LoginManager. No Facebook login screen exists here: a started
 * login completes only when a test hands the token and its profile to completeLogin, which makes
 * the token current and calls the registered callback's onSuccess.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private boolean loginStarted;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        loginStarted = false;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        loginStarted = true;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The login screen's side: completes the login started last with this token and profile. */
    public static void completeLogin(String token, JSONObject profile) {
        if (!INSTANCE.loginStarted) {
            throw new IllegalStateException("No Facebook login was started");
        }
        INSTANCE.loginStarted = false;
        AccessToken accessToken = new AccessToken(token, profile);
        AccessToken.setCurrentAccessToken(accessToken);
        if (INSTANCE.callback != null) {
            INSTANCE.callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
