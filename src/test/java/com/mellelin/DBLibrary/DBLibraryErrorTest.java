/*
 * Checks DBLibraryError as a list of recorded errors: each addError form and merge append entries
 * keeping reason and message, and the first and last entries can be read as one line of text.
 * Entries added by another library class, here DBLibraryFile.save, carry as location the file and
 * method that called that class. The broadcast, log and notification outputs are shown to fire
 * only between their activate and deactivate calls.
 */
package com.mellelin.DBLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DBLibraryErrorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBLibraryError errors = new DBLibraryError();

    /** A caller of the library whose error is recorded at its own place (and by Crashlytics). */
    private void saveNothing() {
        // save(null) is refused with MISSING_RESOURCE and pushed into errors.
        new DBLibraryFile("file", app, errors).save(null);
    }

    @Test
    public void errorsKeepReasonMessageAndPlace() {
        // A new object has no entries; both syntheses then read "No Error" rather than failing on
        // the empty list.
        assertNull(errors.getFirstError());
        assertEquals("No Error", errors.getFirstErrorSynthesis());
        assertEquals("No Error", errors.getLastErrorSynthesis());
        errors.addError(DBLibraryErrorReason.MISSING_RESOURCE);
        errors.addError("plain");
        saveNothing();
        ArrayList<ErrorInfo> list = errors.getmErrorList();
        assertEquals(3, list.size());
        assertEquals("MISSING_RESOURCE", list.get(0).getReason());
        // A reason given alone is stored with an empty message.
        assertEquals("", list.get(0).getMessage());
        // A message given alone gets the reason NO_TYPE.
        assertEquals("NO_TYPE", list.get(1).getReason());
        assertEquals("plain", list.get(1).getMessage());
        // Synthesis format: reason, location as file/method, then message, joined by " - ".
        assertEquals("Reason : MISSING_RESOURCE - Location : DBLibraryErrorTest.java/saveNothing - Message : _serializableObject is null",
                errors.getLastErrorSynthesis());
        // For addError called directly, the location is this test class as well.
        assertTrue(errors.getFirstErrorSynthesis().startsWith("Reason : MISSING_RESOURCE - Location : DBLibraryErrorTest.java/"));
    }

    @Test
    public void outputsFireOnlyWhileActive() {
        // Collects the messages of broadcasts sent under the "errors" name.
        ArrayList<String> received = DBLibraryTest.subscribe("errors", app);
        errors.activateBroadcast("errors", app);
        errors.activateLog();
        errors.activateNotification(app);
        errors.addError(DBLibraryErrorReason.INSUFFICIENT_PERMISSION, "first");
        // Broadcasts are delivered through the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, received.size());
        assertEquals(1, ShadowLog.getLogsForTag("DBLibraryError").size());
        // The notification with id 1 shows the reason as its text.
        assertEquals("INSUFFICIENT_PERMISSION", shadowOf(manager).getNotification(1).extras.getString("android.text"));
        errors.deactivateBroadcast();
        errors.deactivateLog();
        errors.deactivateNotification();
        // After deactivation, a new error adds nothing to any of the three outputs.
        errors.addError("second");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals(1, ShadowLog.getLogsForTag("DBLibraryError").size());
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void mergeAppendsAndNullIsRecorded() {
        DBLibraryError other = new DBLibraryError();
        other.addError("other");
        errors.addError("mine");
        // merge appends the other list after this one's entries, so its last becomes this list's
        // last.
        errors.merge(other);
        assertEquals("other", errors.getLastError().getMessage());
        assertEquals("mine", errors.getFirstError().getMessage());
        // Merging null adds one UNEXPECTED_PARAMETER entry rather than failing.
        errors.merge(null);
        assertEquals(3, errors.getmErrorList().size());
        assertEquals("UNEXPECTED_PARAMETER", errors.getLastError().getReason());
    }
}
