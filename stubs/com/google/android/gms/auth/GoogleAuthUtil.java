// Stand-in for Google sign-in (Play services' auth; no sign-in service can be reached here).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out OAuth access tokens for the device's Google accounts: the same token for an account
 * and scope until it is cleared, and a refusal for an account that the device does not hold.
 */
public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final Map<String, String> sTokens = new HashMap<>();

    private GoogleAuthUtil() {}

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String key = accountName + "\n" + scope;
                if (!sTokens.containsKey(key)) {
                    sTokens.put(key, "ya29." + UUID.randomUUID());
                }
                return sTokens.get(key);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static synchronized void clearToken(Context context, String token)
            throws GoogleAuthException, IOException {
        sTokens.values().remove(token);
    }
}
