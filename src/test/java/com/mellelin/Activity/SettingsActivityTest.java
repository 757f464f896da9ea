/*
 * Drives SettingsActivity under Robolectric the way a user and the host app do: start it from the
 * launcher, press a language button or back, restart the app, and pause then resume. Language
 * checks read both the stored preference and DBLibrary's system default language. Together they
 * show that the button writes the preference and applies it at once, and that
 * MellelinApplication.onCreate reads it back on a later start. Each test builds its own activity
 * and starts with empty shared preferences, which the null and "fr" checks rely on.
 */
package com.mellelin.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.mellelin.DBLibrary.DBLibrary;
import com.mellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Robolectric's application object; its onCreate has already run before any test body, which
     * the first "fr" check depends on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as its launcher does: the manifest's launcher activity, full screen. */
    @Test
    public void launcherOpensSettingsFullScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one activity answers the launcher intent; the next lines load it by name, so the
        // test follows whatever class the manifest marks as launcher.
        assertEquals(1, found.size());
        Class<? extends Activity> activityClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible, so the window flags
        // set at creation are in place; the cast fails unless the launcher activity is
        // SettingsActivity.
        SettingsActivity activity = (SettingsActivity) Robolectric.buildActivity(activityClass).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(DBLibrary.getVersion(activity), "1.0");
    }

    @Test
    public void germanButtonStoresSwitchesAndCloses() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.button_de_settings).performClick();
        assertEquals("de", DBLibrary.getSharedPreference(SettingsActivity.LANGUAGE_PREFERENCE, app));
        // The button applies the language at once, not only on the next start.
        assertEquals("de", DBLibrary.getSystemDefaultLanguage(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesWithoutStoring() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.button_back_settings).performClick();
        assertTrue(activity.isFinishing());
        assertNull(DBLibrary.getSharedPreference(SettingsActivity.LANGUAGE_PREFERENCE, app));
    }

    /** The host starts the app with nothing stored: French; started again after DE: German. */
    @Test
    public void appStartRunsInStoredLanguageElseFrench() {
        assertEquals("fr", DBLibrary.getSystemDefaultLanguage(app));
        // German is stored through the button, then English is forced, so the restart below must
        // restore German from the preference rather than keep what the button applied.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.button_de_settings).performClick();
        DBLibrary.setSystemDefaultLanguage(app, "en");
        // Runs MellelinApplication.onCreate again, as a new start would.
        app.onCreate();
        assertEquals("de", DBLibrary.getSystemDefaultLanguage(app));
    }

    @Test
    public void laterResumeRebuildsTheScreen() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs any work posted during setup before the first instance is checked as still live.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity first = controller.get();
        assertFalse(first.isDestroyed());
        // Pausing then resuming makes the screen rebuild itself; the looper is idled so the
        // rebuild has run before the old instance is checked as destroyed and the controller is
        // seen to hold a new one.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isDestroyed());
        assertNotEquals(first, controller.get());
    }
}
