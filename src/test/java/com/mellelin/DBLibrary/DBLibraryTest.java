/*
 * Exercises the static helpers of DBLibrary against the Robolectric application: locale, date
 * arithmetic, shared preferences, broadcasts, notifications, string tables, EditText rows, column
 * letters, window and keyboard flags, connectivity and small utilities. Each test calls a helper
 * and checks its effect through Android objects or their Robolectric shadows, so the assertions
 * pin down the formats and edge cases that callers of DBLibrary rely on. The list helper is static
 * and package-visible, and DigitalLibraryTextBankTest imports it.
 */
package com.mellelin.DBLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mellelin.Activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DBLibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns a growable ArrayList, unlike Arrays.asList alone, so helpers such as formatArray can
     * lengthen the rows in place.
     */
    static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** Subscribes through DBLibrary and gives the messages received for that action. */
    static ArrayList<String> subscribe(String action, Context context) {
        // The receiver adds to this list only when the main looper runs it, so a caller must idle
        // the looper before reading the list.
        final ArrayList<String> received = new ArrayList<>();
        DBLibrary.subscribeBroadcast(action, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(DBLibrary.getBroadcastMessage(intent));
            }
        }, context);
        return received;
    }

    @Test
    public void languageIsKeptWhenSupportedElseFirstOfList() {
        DBLibrary.setSystemDefaultLanguage(app, list("de", "fr"));
        assertEquals("fr", DBLibrary.getSystemDefaultLanguage(app));
        // "es" is not among the supported languages, so the first entry of the list, "en", is
        // chosen.
        DBLibrary.setSystemDefaultLanguage(app, "es", list("en", "de"));
        assertEquals("en", DBLibrary.getSystemDefaultLanguage(app));
        // The one-language form is checked on the application's resource configuration rather than
        // through getSystemDefaultLanguage.
        DBLibrary.setSystemDefaultLanguage(app, "de");
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void datesCompareAndUnparsableTextGivesZero() {
        // The result is the first time minus the second, in milliseconds: 10:00:05 less 10:00:00
        // gives 5000.
        assertEquals(5000, DBLibrary.compareDateAndTime("01/02/2020 10:00:05", "01/02/2020 10:00:00"));
        // 01/02 and 02/02 differ by 86400000 ms, one day, which fixes the format as day first;
        // month first would give 31 days.
        assertEquals(-86400000L, DBLibrary.compareDateAndTime("01/02/2020 10:00:00", "02/02/2020 10:00:00"));
        // Text that does not parse yields 0 rather than an exception, so 0 is also what equal
        // times give.
        assertEquals(0, DBLibrary.compareDateAndTime("not a date", "01/02/2020 10:00:00"));
        long past = DBLibrary.compareDateAndTimeWithNow(DBLibrary.getSimpleDateFormat(System.currentTimeMillis() - 60000));
        // The formatted time keeps only whole seconds, so the difference lands near 60000 ms plus
        // up to a second lost to truncation and the run time; the window allows for both.
        assertTrue(past >= 59000 && past <= 62000);
        // Pins the format as two-digit day and month, a four-digit year, then two-digit hours,
        // minutes and seconds.
        assertTrue(DBLibrary.getCurrentDateAndTime().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void preferencesAreStoredReadAndDeleted() {
        DBLibrary.setSharedPreferences("key", "value", app);
        assertEquals("value", DBLibrary.getSharedPreference("key", app));
        DBLibrary.deleteSharedPreference("key", app);
        // A deleted key reads back as null, not as an empty string.
        assertEquals(null, DBLibrary.getSharedPreference("key", app));
    }

    @Test
    public void broadcastReachesSubscriber() {
        ArrayList<String> received = subscribe("hello", app);
        // Only the "hello" action is subscribed, so the "other" broadcast must not reach the list.
        DBLibrary.sendBroadcastMessage("hello", app);
        DBLibrary.sendBroadcastMessage("other", app);
        // Delivery is posted to the main looper; idling it runs the receivers before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list("hello"), received);
        // Both a null intent and an intent that carries no message give the empty string.
        assertEquals("", DBLibrary.getBroadcastMessage(null));
        assertEquals("", DBLibrary.getBroadcastMessage(new Intent()));
    }

    @Test
    public void notificationsWithAndWithoutInboxLines() {
        DBLibrary.createNotificationChannel(app);
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("NotificationChannel", manager.getNotificationChannels().get(0).getId());
        DBLibrary.sendNotification(app, "Title", "Text");
        DBLibrary.sendNotification(app, 7, "Inbox", "Lines", list("one", "two"));
        // The three-argument form posts under id 0 and the other form under the given id 7, so two
        // notifications are held.
        assertEquals(2, manager.size());
        Notification plain = manager.getNotification(0);
        assertEquals("Title", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(android.R.drawable.ic_dialog_info, plain.getSmallIcon().getResId());
        // Without a line list the notification carries no inbox lines; with one, the lines keep
        // their order.
        assertEquals(null, plain.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        CharSequence[] lines = manager.getNotification(7).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("two", lines[1].toString());
    }

    @Test
    public void tablesArePaddedAndLookedUp() {
        ArrayList<ArrayList<String>> rows = new ArrayList<>(Arrays.asList(list("a", "b", "a"), list("1", "2")));
        // Row 1 has two cells and gets the filler "-" appended up to the width of 3; row 0 already
        // has three cells and stays as it is.
        DBLibrary.formatArray(rows, 3, "-");
        assertEquals(list("1", "2", "-"), rows.get(1));
        assertEquals(list("a", "b", "a"), rows.get(0));
        // lookUpV scans row 0 for "a", finds it in columns 0 and 2, and returns row 1's cells in
        // those columns: "1" and the filler "-".
        assertEquals(list("1", "-"), DBLibrary.lookUpV(rows, 0, "a", 1));
        // No match gives an empty list, not null.
        assertEquals(list(), DBLibrary.lookUpV(rows, 0, "z", 1));
        ArrayList<String> keys = list("k");
        // The same instance comes back, so changes to the result also change the argument.
        assertSame(keys, DBLibrary.formatToList(keys));
    }

    @Test
    public void editTextRowsStopAtTheFirstGap() {
        ArrayList<EditText> fields = new ArrayList<>();
        for (String text : new String[] {"a", "b", "", "d"}) {
            EditText field = new EditText(app);
            field.setText(text);
            fields.add(field);
        }
        // Counting stops at the first empty field, at index 2, so "d" after the gap is ignored.
        assertEquals(2, DBLibrary.getLastEditTextNotEmpty(fields));
        assertEquals(list("a", "b"), DBLibrary.getArrayListString(fields));
        // With 3, the field at index 2 is shown and the one at index 3 is hidden.
        DBLibrary.refreshVisibilityOfEditText(fields, 3);
        assertEquals(View.VISIBLE, fields.get(2).getVisibility());
        assertEquals(View.INVISIBLE, fields.get(3).getVisibility());
    }

    @Test
    public void lettersWrapAtAAndZ() {
        assertEquals("A", DBLibrary.numberToLetter(1));
        assertEquals("Z", DBLibrary.numberToLetter(26));
        // Letters form bijective base 26 with no zero digit: 27 = 1×26 + 1 gives AA, 53 = 2×26 + 1
        // gives BA and 702 = 26×26 + 26 gives ZZ.
        assertEquals("AA", DBLibrary.numberToLetter(27));
        assertEquals("AZ", DBLibrary.numberToLetter(52));
        assertEquals("BA", DBLibrary.numberToLetter(53));
        assertEquals("ZZ", DBLibrary.numberToLetter(702));
        // Single letters wrap: before A comes Z, and after Z comes A.
        assertEquals("Z", DBLibrary.getPreviousLetter("A"));
        assertEquals("A", DBLibrary.getPreviousLetter("B"));
        assertEquals("A", DBLibrary.getNextLetter("Z"));
        assertEquals("C", DBLibrary.getNextLetter("B"));
    }

    @Test
    public void screenGoesFullscreenAndKeyboardSwitches() {
        // setup runs the activity through its lifecycle, so its layout, including
        // mainLayout_settings, exists.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View layout = activity.findViewById(com.mellelin.R.id.mainLayout_settings);
        DBLibrary.goFullscreen(activity, layout);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Fullscreen is set in two places: the window's flag and the system UI flags of the given
        // view.
        assertTrue((layout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard starts hidden, so switching shows it; hideKeyboard then hides it again.
        DBLibrary.switchKeyboardVisibility(layout);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        DBLibrary.hideKeyboard(layout);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void deviceAndSmallHelpers() {
        // Robolectric's default active network counts as online; clearing it makes the helper
        // answer false.
        assertTrue(DBLibrary.isDeviceOnline(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(DBLibrary.isDeviceOnline(app));
        long start = System.nanoTime();
        DBLibrary.waitMilliseconds(50);
        // At least the 50 ms asked for, 50_000_000 ns, must have passed.
        assertTrue(System.nanoTime() - start >= 50_000_000L);
        // Every one of 200 draws must lie within 1..3.
        for (int i = 0; i < 200; i++) {
            int value = DBLibrary.getRandom(1, 3);
            assertTrue(value >= 1 && value <= 3);
        }
        // String implements Serializable; a plain Object does not.
        assertTrue(DBLibrary.isSerializable("text"));
        assertFalse(DBLibrary.isSerializable(new Object()));
    }
}
