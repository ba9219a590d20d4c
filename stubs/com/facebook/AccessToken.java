/*
 * Stand-in for the Facebook SDK's AccessToken. There is none until a login completes
 * (LoginManager.completeLogin); the token carries the profile it stands for, which GraphRequest
 * answers from.
 */
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /** No Facebook server is reachable to refresh from: the current token stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
    }
}
