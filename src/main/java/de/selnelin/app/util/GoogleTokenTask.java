/*
 * Fetches a Google auth token for an account email in the background and reports it on the main
 * thread. doInBackground passes execute's arguments to fetchToken, which uses only the first one
 * as the email. A failure is logged and kept in ex. deliverResult then calls onTokenReceived for a
 * non-null token, or onFailure with the stored exception.
 */
package de.selnelin.app.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

public abstract class GoogleTokenTask extends AsyncTask<String, Void, String> {

    private Context context;
    private Exception ex;

    @Override
    protected String doInBackground(String... params) {
        return fetchToken(params);
    }

    @Override
    protected void onPostExecute(String s) {
        deliverResult(s);
    }

    public GoogleTokenTask(Context context) {
        this.context = context;
    }

    protected String fetchToken(String... userEmail) {
        String token = null;
        try {
            token = GoogleAuthUtil.getToken(context, userEmail[0], "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        } catch (IOException | GoogleAuthException ex) {
            Logger.logException((Throwable) ex);
            this.ex = ex;
        }
        return token;
    }

    protected void deliverResult(String token) {
        if (token != null) {
            onTokenReceived(token);
        } else {
            // ex is still null here if getToken returned null without throwing.
            onFailure(ex);
        }
    }

    protected abstract void onTokenReceived(String token);

    protected abstract void onFailure(Exception ex);

}
