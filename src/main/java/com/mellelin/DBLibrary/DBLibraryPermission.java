/*
 * Collects Android runtime permissions into one list and checks or requests them together under a
 * single request code. The list is filled with raw manifest names, or with short keywords that
 * translatePermissions turns into manifest names. checkAndRequestPermissions is the usual entry
 * point: if anything is missing, it either asks at once or, when the system wants a rationale
 * shown, first shows a Snackbar whose button asks. The check and request methods read only
 * mPermissionsAndroid, and the grant result comes back to the activity's own callback, matched by
 * getRequestCode.
 */
package com.mellelin.DBLibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class DBLibraryPermission {
    private ArrayList<String> mPermissionsName = new ArrayList<>(), mPermissionsAndroid;
    private ArrayList<Boolean> mPermissionsWrite = new ArrayList<>();
    /**
     * Nothing in this class assigns it, so it stays 0, and that is the request code the
     * two-argument constructor uses.
     */
    private static int REQUEST_CODE;
    private static String EXPLANATION_TEXT = "Your permission is needed.", EXPLANATION_BUTTON_TEXT = "Check";
    /**
     * Passed to ActivityCompat.requestPermissions; the activity's result callback gets the same
     * number back, so the caller can tell this batch apart.
     */
    private Integer mRequestCode;
    private ConstraintLayout mMainLayout;
    private Activity mActivity;
    private Context mContext;
    private String mExplanationText, mExplanationButtonText;

    /**
     * Starts with an empty permission list and the default Snackbar texts; permissions are added
     * afterwards with the add methods.
     */
    public DBLibraryPermission(Activity activity, ConstraintLayout mainLayout) {
        mRequestCode = REQUEST_CODE;
        mMainLayout = mainLayout;
        mActivity = activity;
        // The application context is enough for checking grants, but requests and rationale checks
        // need the Activity itself, so both are kept.
        mContext = activity.getApplicationContext();
        mPermissionsAndroid = new ArrayList<>();
        mExplanationText = EXPLANATION_TEXT;
        mExplanationButtonText = EXPLANATION_BUTTON_TEXT;
    }

    public DBLibraryPermission(String permissionName, Boolean writePermission, Integer requestCode, String explanationText, String explanationButtonText, ConstraintLayout mainLayout, Activity activity) {
        mPermissionsAndroid = new ArrayList<>();
        mPermissionsName.add(permissionName);
        mPermissionsWrite.add(writePermission);
        mRequestCode = requestCode;
        mMainLayout = mainLayout;
        mActivity = activity;
        mContext = activity.getApplicationContext();
        // A keyword with no mapping, such as "BATTERY", adds nothing, so this object then asks for
        // nothing.
        mPermissionsAndroid.addAll(translatePermissions(permissionName, writePermission));
        mExplanationText = explanationText;
        mExplanationButtonText = explanationButtonText;
        }

    /**
     * Appended as given, with no translation and no entry in the keyword lists.
     */
    public void addAndroidPermission(String permission) {
        mPermissionsAndroid.add(permission);
    }

    public void addEasyPermission(String permission) {
        addEasyPermission(permission, false);
    }

    public void addEasyPermission(String permission, boolean writePermission) {
        mPermissionsName.add(permission);
        mPermissionsWrite.add(writePermission);
        // Entries are not de-duplicated: adding "GPS" twice puts both location permissions in the
        // list twice, and both copies go into the request array.
        mPermissionsAndroid.addAll(translatePermissions(permission, writePermission));
    }

    public Boolean havePermissions() {
        // Stays false when there is no context; with a context, an empty list gives true because
        // the loop never runs.
        boolean ok = false;
        if (mContext != null) {
            ok = true;
            // The loop keeps going after a denial, but one denied entry is enough for false: "GPS"
            // with fine location granted and coarse denied gives false.
            for (int i = 0; i < mPermissionsAndroid.size(); i ++)
                if (ActivityCompat.checkSelfPermission(mContext, mPermissionsAndroid.get(i))
                        != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                }
        }
        return ok;
    }

    public void requestPermissions() {
        if (mActivity != null) {
            String[] tabPermissions;
            // The system shows its dialog asynchronously; this returns before the user answers.
            tabPermissions = mPermissionsAndroid.toArray(new String[mPermissionsAndroid.size()]);
            ActivityCompat.requestPermissions(mActivity, tabPermissions, mRequestCode);
        }
    }

    public void checkAndRequestPermissions() {
        if (mActivity != null) {
            // Order matters: granted means nothing happens, a needed rationale means the Snackbar,
            // and only otherwise a direct request.
            if (!havePermissions()) {
                if (requestsNeedsExplanation()) {
                    // With no layout, the rationale branch does nothing at all, so no request is
                    // made on this call.
                    if (mMainLayout != null)
                        explainPermissions();
                } else
                    requestPermissions();
            }
        }
    }

    public Integer getRequestCode() {
        return mRequestCode;
    }

    // True as soon as one permission needs a rationale shown
    private Boolean requestsNeedsExplanation() {
        // Starts true, so a missing context counts as needing an explanation rather than a silent
        // request.
        boolean ok = true;

        if (mContext != null) {
            ok = false;
            for (int i = 0; i < mPermissionsAndroid.size(); i ++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissionsAndroid.get(i))) {
                    ok = true;
                }
            }
        }
        return ok;
    }

    private void explainPermissions() {
        if (mMainLayout != null) {
            // LENGTH_LONG Snackbar; tapping its action is the only way this branch goes on to
            // requestPermissions.
            Snackbar.make(mMainLayout, mExplanationText, Snackbar.LENGTH_LONG).setAction(mExplanationButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions();
                }
            }).show();
        }
    }

    /**
     * writePermission adds the write-side permission where one is mapped. "CALLS" yields nothing
     * unless writePermission is set. "BATTERY", "BIOMETRIC", "BODY", "MEDIA" and unknown names give
     * an empty list: no permission that an app can be granted stands for them.
     */
    private static ArrayList<String> translatePermissions(String permissionName, Boolean writePermission) {
        ArrayList<String> permissions = new ArrayList<>();
        // Matching is exact and case-sensitive, so "gps" falls through to the empty list; a null
        // name makes the String switch throw NullPointerException.
        switch (permissionName) {
            case "ACCOUNT":
                permissions.add(Manifest.permission.GET_ACCOUNTS);
                break;
            case "AUDIO":
                permissions.add(Manifest.permission.RECORD_AUDIO);
                // writePermission is a boxed Boolean, so a null flag throws NullPointerException
                // on unboxing in each case that tests it.
                if (writePermission)
                    permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                break;
            case "BATTERY":
                break;
            case "BIOMETRIC":
                break;
            case "BLUETOOTH":
                permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                break;
            case "BODY":
                break;
            case "CALENDAR":
                permissions.add(Manifest.permission.READ_CALENDAR);
                if (writePermission)
                    permissions.add(Manifest.permission.WRITE_CALENDAR);
                break;
            case "CALLS":
                if (writePermission) {
                    permissions.add(Manifest.permission.CALL_PHONE);
                }
                break;
            case "CAMERA":
                permissions.add(Manifest.permission.CAMERA);
                break;
            case "CONTACT":
                permissions.add(Manifest.permission.READ_CONTACTS);
                if (writePermission)
                    permissions.add(Manifest.permission.WRITE_CONTACTS);
                break;
            case "GPS":
                // "GPS" always yields both location permissions, whatever the write flag.
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case "INTERNET":
                permissions.add(Manifest.permission.INTERNET);
                break;
            case "MEDIA":
                break;
            case "NETWORK":
                permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
                break;
            case "NFC":
                permissions.add(Manifest.permission.NFC);
                break;
            case "SMS":
                // "SMS" yields receive and read; the write flag adds send, giving three entries.
                permissions.add(Manifest.permission.RECEIVE_SMS);
                permissions.add(Manifest.permission.READ_SMS);
                if (writePermission)
                    permissions.add(Manifest.permission.SEND_SMS);
                break;
            case "STATE":
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                break;
            case "STORAGE":
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                // Example: ("STORAGE", true) gives [READ_EXTERNAL_STORAGE,
                // WRITE_EXTERNAL_STORAGE]; ("STORAGE", false) gives only the read one.
                if (writePermission)
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case "VIBRATE":
                permissions.add(Manifest.permission.VIBRATE);
                break;
            case "WIFI":
                permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
                if (writePermission)
                    permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
                break;
        }
        return permissions;
    }
}
