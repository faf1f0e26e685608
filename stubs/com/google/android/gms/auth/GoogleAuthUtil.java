// Stand-in for Google Play services' GoogleAuthUtil (auth). There is no Google sign-in service
// here: an account the device lacks is refused, and for any other no token can be issued.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // Even an account on the device gets no token, whereas the library returns one or
                // asks for consent with a UserRecoverableAuthException.
                throw new GoogleAuthException("no sign-in service to issue a token for " + scope);
            }
        }
        throw new GoogleAuthException("unknown account " + accountName);
    }
}
