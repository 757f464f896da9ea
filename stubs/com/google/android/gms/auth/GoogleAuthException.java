// Stand-in for Google sign-in (Play services' auth; no sign-in service can be reached here).
package com.google.android.gms.auth;

/** A token request that the sign-in service refused. */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
