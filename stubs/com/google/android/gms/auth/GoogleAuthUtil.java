/*
 * Stand-in for Google Play services' GoogleAuthUtil: tokens hand on to
 * android.accounts.AccountManager (the account of type com.google and its token for the scope).
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.google.android.gms.common.AccountPicker;

import java.io.IOException;
import java.util.Arrays;

public final class GoogleAuthUtil {
    private static final String GOOGLE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(accountName, GOOGLE);
        if (!Arrays.asList(accountManager.getAccountsByType(GOOGLE)).contains(account)) {
            throw new GoogleAuthException("BadUsername");
        }
        String token;
        try {
            token = accountManager.blockingGetAuthToken(account, scope, false);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(String.valueOf(e.getMessage()));
        }
        if (token == null) {
            // Not granted yet: the user confirms the account, whose name comes back with the result.
            throw new UserRecoverableAuthException("NeedPermission", AccountPicker.newChooseAccountIntent(
                    account, null, new String[]{GOOGLE}, true, null, null, null, null));
        }
        return token;
    }
}
