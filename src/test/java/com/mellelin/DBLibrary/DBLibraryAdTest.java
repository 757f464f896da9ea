/*
 * Exercises DBLibraryAd inside a live SettingsActivity layout for the BANNER, INTERSTITIAL and
 * REWARD types, and its fallbacks for a bad type or position. Loads finish only when the main
 * looper is idled, and a shown interstitial or rewarded ad ends only after the looper advances by
 * StandIn.PLAY_TIME_MILLIS, so each test steps the ad's state with idle() and watch().
 * DBLibraryError.DEBUG is on during every test so library errors reach the log, where lastError()
 * reads the most recent message.
 */
package com.mellelin.DBLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandIn;
import com.mellelin.Activity.SettingsActivity;
import com.mellelin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DBLibraryAdTest {
    /**
     * JUnit makes a new instance per test, so every test places its ads in a fresh activity and
     * layout.
     */
    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final ConstraintLayout layout = activity.findViewById(R.id.mainLayout_settings);

    @Before
    public void logErrors() {
        // With DEBUG on, recorded errors are written to the log under the DBLibraryError tag that
        // lastError reads.
        DBLibraryError.DEBUG = true;
    }

    @After
    public void quiet() {
        // DEBUG is static, so it is switched off again to keep it from reaching other test
        // classes.
        DBLibraryError.DEBUG = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread on until a shown ad has played to its end. */
    private static void watch() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandIn.PLAY_TIME_MILLIS));
    }

    private static String lastError() {
        // Throws an index error if nothing has been logged yet, so it is only called after a step
        // that records an error.
        return ShadowLog.getLogsForTag("DBLibraryError").get(ShadowLog.getLogsForTag("DBLibraryError").size() - 1).msg;
    }

    @Test
    public void interstitialLoadsShowsAndReloadsWhenClosed() {
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "unit", "INTERSTITIAL", "BOTTOM");
        assertTrue(ad.isLoading());
        ad.show();
        // Showing while still loading is refused and only logged.
        assertTrue(lastError().endsWith("Trying to show but ad is still loading."));
        idle();
        assertTrue(ad.isLoaded());
        // Auto load off, so closing leaves the ad closed instead of starting a new load.
        ad.setAutoLoad(false);
        ad.show();
        idle();
        assertTrue(ad.isOpen());
        assertFalse(ad.isClosed());
        watch();
        assertTrue(ad.isClosed());
        ad.setAutoLoad(true);
        ad.load();
        idle();
        ad.show();
        watch();
        // With auto load on, closing starts a new load at once, so after one play the ad reads
        // loaded, not closed.
        assertFalse(ad.isClosed());
        assertTrue(ad.isLoaded());
    }

    @Test
    public void autoShowPlaysOneRewardedVideoPerPlayTime() {
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "unit", "REWARD", "TOP");
        // With auto show on, one idle both loads and opens the rewarded ad.
        ad.setAutoShowWhenLoaded(true);
        idle();
        assertTrue(ad.isOpen() && ad.isStarted());
        assertEquals(0, ad.getReward());
        watch();
        // The reward is counted only once the video has played for the full play time.
        assertEquals(1, ad.getReward());
        // Auto load is still on, so the next ad was loaded and opened again with no call.
        assertTrue(ad.isOpen() && ad.isStarted());
        ad.setAutoLoad(false);
        watch();
        assertTrue(ad.isCompleted() && ad.isClosed());
        // Reading the reward resets it: the earlier read took the first video's 1, so this 1 is
        // the second video alone, and the next read gives 0.
        assertEquals(1, ad.getReward());
        assertEquals(0, ad.getReward());
    }

    @Test
    public void failedLoadLeavesNothingToShow() {
        // An empty unit id makes the load fail with invalid request, code 1.
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "", "REWARD", "TOP");
        idle();
        // A failed load ends both loading and loaded, so show has nothing to play.
        assertFalse(ad.isLoading() || ad.isLoaded());
        assertTrue(lastError().endsWith("ERROR_CODE_INVALID_REQUEST. Code=1"));
        ad.show();
        assertTrue(lastError().endsWith("Trying to show ad without loading it."));
    }

    @Test
    public void bannerIsPlacedAtTopOrBottomAndBadPositionIsReplaced() {
        DBLibraryAd top = new DBLibraryAd(activity, layout, "unit", "BANNER", "TOP");
        // Each banner is added as the layout's last child at construction, before any load.
        AdView topBanner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
        new DBLibraryAd(activity, layout, "unit", "BANNER", "LEFT");
        // The unknown position LEFT is logged and the banner is placed at the bottom instead.
        assertTrue(lastError().endsWith("Bad ad position parameter. Replaced with BOTTOM"));
        AdView bottomBanner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
        // One second of looper time lets the banners load and the layout measure them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(top.isLoaded());
        // Expected height is 50 dp in pixels, for example 100 at a density of 2.0.
        int height = Math.round(50 * activity.getResources().getDisplayMetrics().density);
        assertEquals(0, topBanner.getTop());
        assertEquals(height, topBanner.getHeight());
        assertEquals(layout.getHeight(), bottomBanner.getBottom());
        // The bottom banner spans the full width and touches the layout's bottom edge.
        assertEquals(layout.getWidth(), bottomBanner.getWidth());
        top.show();
        // show has no effect on a banner and only logs.
        assertTrue(lastError().endsWith("Useless function show called with a BANNER."));
        // pause, resume and destroy are only called; nothing is asserted beyond their not
        // throwing.
        top.pause();
        top.resume();
        top.destroy();
    }

    @Test
    public void badTypeBecomesInterstitial() {
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "unit", "POPUP", "BOTTOM");
        // The unknown type is the first error logged; the ad then behaves as an interstitial,
        // opening on show and closing after one play.
        assertTrue(ShadowLog.getLogsForTag("DBLibraryError").get(0).msg.contains("Bad ad type parameter"));
        idle();
        ad.setAutoLoad(false);
        ad.show();
        watch();
        assertTrue(ad.isOpen() && ad.isClosed());
    }
}
