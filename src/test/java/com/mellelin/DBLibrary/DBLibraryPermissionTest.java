/*
 * Checks how DBLibraryPermission turns short group names into Android permissions and requests
 * them from an activity. A group added with write also adds its write permission where one exists;
 * unknown names and some groups add nothing. havePermissions needs every listed permission
 * granted, and checkAndRequestPermissions requests the whole list; when the platform asks for a
 * rationale, a Snackbar shows the message first and the request is made only when its action is
 * pressed.
 */
package com.mellelin.DBLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mellelin.Activity.SettingsActivity;
import com.mellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DBLibraryPermissionTest {
    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final ConstraintLayout layout = activity.findViewById(R.id.mainLayout_settings);
    private final ShadowActivity shadow = shadowOf(activity);

    @Test
    public void shortNamesExpandWithAndWithoutWrite() {
        // First group CONTACT with write on, request code 42, then the rationale text and the
        // action label.
        DBLibraryPermission permission = new DBLibraryPermission("CONTACT", true, 42, "Why", "OK", layout, activity);
        permission.addEasyPermission("CALENDAR");
        permission.addEasyPermission("CALLS");
        // UNKNOWN adds nothing, even with write.
        permission.addEasyPermission("UNKNOWN", true);
        permission.addAndroidPermission(Manifest.permission.CAMERA);
        permission.requestPermissions();
        // Order follows the additions; CALENDAR without write gives only its read permission, and
        // CALLS without write adds nothing.
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(42, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Integer.valueOf(42), permission.getRequestCode());
        // The short constructor uses request code 0.
        assertEquals(Integer.valueOf(0), new DBLibraryPermission(activity, layout).getRequestCode());
    }

    @Test
    public void onlyPermissionsThatAnAppCanBeGrantedAreAsked() {
        DBLibraryPermission permission = new DBLibraryPermission(activity, layout);
        for (String name : new String[] {"AUDIO", "BATTERY", "BLUETOOTH", "CALLS", "MEDIA", "STATE"}) {
            permission.addEasyPermission(name, true);
        }
        permission.requestPermissions();
        // Of the six groups with write, AUDIO, BLUETOOTH, CALLS and STATE give these five
        // permissions, while BATTERY and MEDIA add none.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE},
                shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantsAreCheckedAndMissingOnesRequested() {
        DBLibraryPermission permission = new DBLibraryPermission(activity, layout);
        // An empty list counts as granted.
        assertTrue(permission.havePermissions());
        permission.addEasyPermission("STORAGE", true);
        assertFalse(permission.havePermissions());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // One of the two storage permissions is not enough.
        assertFalse(permission.havePermissions());
        permission.checkAndRequestPermissions();
        // Both storage permissions are requested again, not only the missing one.
        assertEquals(2, shadow.getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(permission.havePermissions());
    }

    @Test
    public void rationaleSnackbarRequestsOnlyFromItsAction() {
        DBLibraryPermission permission = new DBLibraryPermission("CAMERA", false, 7, "Camera needed", "Allow", layout, activity);
        // The platform asks for a rationale for CAMERA, so nothing is requested until the Snackbar
        // action is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        permission.checkAndRequestPermissions();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getLastRequestedPermission());
        // The Snackbar is found through its action view in the activity's window.
        View action = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        ViewGroup snackbar = (ViewGroup) action.getParent();
        assertEquals("Camera needed", ((android.widget.TextView) snackbar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        action.performClick();
        // Pressing the action requests with the configured code 7.
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
    }
}
