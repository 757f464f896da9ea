// Stand-in for Google sign-in (Play services' auth; no sign-in service can be reached here).
package com.google.android.gms.auth;

import android.content.Intent;

/** A refusal because Play services are missing or out of date on the device. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
