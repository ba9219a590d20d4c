/*
 * Stand-in for Google Play services' GoogleApiClient. connect() answers later on the main looper:
 * onConnected, or onConnectionFailed (sign-in required) when the client names an account that
 * android.accounts.AccountManager does not hold.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;

import java.util.Arrays;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;
        private String accountName;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        /**
         * The API and the scope are dropped, unlike Play services, which connects only the APIs
         * added and asks the user to grant the scopes.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final String GOOGLE = "com.google";

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final String accountName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
        accountName = builder.accountName;
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        handler.post(() -> {
            if (!connecting) {
                return; // disconnected in the meantime
            }
            connecting = false;
            // The only failure here is an account name the device lacks. Play services can also
            // fail on its own state, on sign-in or on the network, and its resolution is its own
            // sign-in screen rather than the platform chooser.
            if (accountName != null && !Arrays.asList(AccountManager.get(context).getAccountsByType(GOOGLE))
                    .contains(new Account(accountName, GOOGLE))) {
                PendingIntent picker = PendingIntent.getActivity(context, 0, AccountPicker.newChooseAccountIntent(
                        null, null, new String[]{GOOGLE}, false, null, null, null, null), PendingIntent.FLAG_IMMUTABLE);
                if (failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, picker));
                }
                return;
            }
            connected = true;
            if (callbacks != null) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public Context getContext() {
        return context;
    }

    /** The account the client was built for (setAccountName), or null. */
    public String getAccountName() {
        return accountName;
    }
}
