/*
 * Robolectric shadow whose isGooglePlayServicesAvailable returns the static status, SUCCESS by
 * default; because the field is static, a value that one test sets stays for later tests until it
 * is reset.
 */
package com.mellelin.DBLibrary;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's Play services, present unless a test says otherwise. */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    static int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
