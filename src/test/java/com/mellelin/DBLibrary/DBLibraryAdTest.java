package com.mellelin.DBLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;
import com.mellelin.Activity.SettingsActivity;
import com.mellelin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DBLibraryAdTest {
    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    private final ConstraintLayout layout = activity.findViewById(R.id.mainLayout_settings);

    @Before
    public void logErrors() {
        DBLibraryError.DEBUG = true;
    }

    @After
    public void quiet() {
        DBLibraryError.DEBUG = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastError() {
        return ShadowLog.getLogsForTag("DBLibraryError").get(ShadowLog.getLogsForTag("DBLibraryError").size() - 1).msg;
    }

    @Test
    public void interstitialLoadsShowsAndReloadsWhenClosed() {
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "unit", "INTERSTITIAL", "BOTTOM");
        assertTrue(ad.isLoading());
        ad.show();
        assertTrue(lastError().endsWith("Trying to show but ad is still loading."));
        idle();
        assertTrue(ad.isLoaded());
        ad.setAutoLoad(false);
        ad.show();
        idle();
        assertTrue(ad.isOpen() && ad.isClosed());
        ad.setAutoLoad(true);
        ad.load();
        idle();
        ad.show();
        idle();
        assertFalse(ad.isClosed());
        assertTrue(ad.isLoaded());
    }

    @Test
    public void autoShowPlaysTheRewardedVideoAndCountsItsReward() {
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "unit", "REWARD", "TOP");
        ad.setAutoLoad(false);
        ad.setAutoShowWhenLoaded(true);
        idle();
        assertTrue(ad.isOpen() && ad.isStarted() && ad.isCompleted() && ad.isClosed());
        assertEquals(1, ad.getReward());
        assertEquals(0, ad.getReward());
    }

    @Test
    public void failedLoadLeavesNothingToShow() {
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "", "REWARD", "TOP");
        idle();
        assertFalse(ad.isLoading() || ad.isLoaded());
        assertTrue(lastError().endsWith("ERROR_CODE_INVALID_REQUEST. Code=1"));
        ad.show();
        assertTrue(lastError().endsWith("Trying to show ad without loading it."));
    }

    @Test
    public void bannerIsPlacedAtTopOrBottomAndBadPositionIsReplaced() {
        DBLibraryAd top = new DBLibraryAd(activity, layout, "unit", "BANNER", "TOP");
        AdView banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, ((ConstraintLayout.LayoutParams) banner.getLayoutParams()).topToTop);
        idle();
        assertTrue(top.isLoaded());
        top.show();
        assertTrue(lastError().endsWith("Useless function show called with a BANNER."));
        top.pause();
        top.resume();
        top.destroy();
        new DBLibraryAd(activity, layout, "unit", "BANNER", "LEFT");
        assertTrue(lastError().endsWith("Bad ad position parameter. Replaced with BOTTOM"));
        banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, ((ConstraintLayout.LayoutParams) banner.getLayoutParams()).bottomToBottom);
    }

    @Test
    public void badTypeBecomesInterstitial() {
        DBLibraryAd ad = new DBLibraryAd(activity, layout, "unit", "POPUP", "BOTTOM");
        assertTrue(ShadowLog.getLogsForTag("DBLibraryError").get(0).msg.contains("Bad ad type parameter"));
        idle();
        ad.setAutoLoad(false);
        ad.show();
        idle();
        assertTrue(ad.isOpen() && ad.isClosed());
    }
}
