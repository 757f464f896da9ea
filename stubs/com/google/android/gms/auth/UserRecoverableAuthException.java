// Stand-in for Google sign-in (Play services' auth; no sign-in service can be reached here).
package com.google.android.gms.auth;

import android.content.Intent;

/** A refusal that the user can lift through the screen that the intent starts. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
