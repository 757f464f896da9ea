/*
 * Wraps one Google Mobile Ads unit, an interstitial, banner or rewarded video chosen by a type
 * string. The constructor checks the type and position, builds the matching ad object and starts a
 * load. Every SDK listener callback goes to a private handler that sets a status flag, so callers
 * poll the is... getters instead of registering listeners. load() clears all flags and marks
 * loading, loaded() and failedToLoad() end that state, and closed() starts the next load when
 * auto-load is on. Problems are recorded in a private DBLibraryError instead of being thrown.
 */
package com.mellelin.DBLibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Arrays;
import java.util.List;

public class DBLibraryAd {
    /**
     * This class's own switch for registering the test device id; it is separate from
     * DBLibraryError.DEBUG, which governs notifications and logging below.
     */
    private static boolean DEBUG = true;
    private static String NICO_DEBUG_DEVICE = "YOUR_TEST_DEVICE_ID";

    /**
     * Created per ad instance, so its error list is not shared with any other object.
     */
    private DBLibraryError mErrorManager;

    private Context mContext;
    private ConstraintLayout mLayout;
    private String mId;
    private String mType;
    private String mPosition;
    /**
     * Starts true, and the constructor calls load() before returning, so setAutoLoad(false) called
     * afterwards cannot stop the first load; it only stops the reload in closed().
     */
    private boolean mAutoLoad;
    private boolean mAutoShowWhenLoaded;

    /**
     * Status flags set by the listener callbacks and all cleared by load(); mAdStart and
     * mAdComplete are set only by the rewarded listener.
     */
    private boolean mAdLoading;
    private boolean mAdLoaded;
    private boolean mAdOpen;
    private boolean mAdClicked;
    private boolean mAdLeft;
    private boolean mAdClose;
    private boolean mAdStart;
    private boolean mAdComplete;
    /**
     * Rewards granted since the last getReward() call, incremented once per onRewarded callback.
     */
    private int mRewardNb;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Expects type INTERSTITIAL, BANNER or REWARD and position TOP or BOTTOM; anything else is
     * recorded and replaced, e.g. adPosition "LEFT" becomes BOTTOM. Position only affects banners,
     * which are added to layout.
     */
    public DBLibraryAd(Context context, ConstraintLayout layout, String id, String adType, String adPosition) {
        mContext = context;
        mLayout = layout;
        mId = id;
        mType = adType;
        mPosition = adPosition;
        mAutoLoad = true;
        mAutoShowWhenLoaded = false;
        mAdLoading = false;
        mAdLoaded = false;
        mAdOpen = false;
        mAdClicked = false;
        mAdLeft = false;
        mAdClose = false;
        mAdStart = false;
        mAdComplete = false;
        mRewardNb = 0;

        mErrorManager = new DBLibraryError();

    // Output is switched on before the checks below so that their errors are already logged and
    // notified.
    if (DBLibraryError.DEBUG) mErrorManager.activateNotification(mContext);
    if (DBLibraryError.DEBUG) mErrorManager.activateLog();
    switch(mType) {
            case "INTERSTITIAL":
            case "BANNER":
            case "REWARD":
                break;
            default:
                mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "Bad ad type parameter. Replaced with INTERSTITAL");
                mType = "INTERSTITIAL";
        }

        switch(mPosition) {
            case "TOP":
            case "BOTTOM":
                break;
            default:
                mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "Bad ad position parameter. Replaced with BOTTOM");
                mPosition = "BOTTOM";
        }

        // Starts SDK initialization with an empty completion callback; the constructor does not
        // wait for it before the load at its end.
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });

        // The request configuration set here is global to MobileAds, so the test id applies to
        // every ad request in the app, not only this one.
        if (DEBUG) setTestDeviceIds(NICO_DEBUG_DEVICE);

        // Only the object for the validated type is created and the other two fields stay null,
        // which is why show, load, pause and destroy branch on mType again.
        switch(mType) {
            case "INTERSTITIAL" :{
                mInterstitialAd = new InterstitialAd(mContext);
                mInterstitialAd.setAdUnitId(mId);
                // Each callback forwards to the shared private handler, so all three ad kinds
                // update the same flags.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        loaded();
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        failedToLoad(errorCode);
                    }
                    @Override
                    public void onAdOpened() {
                        opened();
                    }
                    @Override
                    public void onAdClicked() {
                        clicked();
                    }
                    @Override
                    public void onAdLeftApplication() {
                        leftApplication();
                    }
                    @Override
                    public void onAdClosed() {
                        closed();
                    }
                });

                break;
            }
            case "BANNER" :{
                mAdView = new AdView(mContext);
                // Gives the view a fresh id so it can be referenced inside the ConstraintLayout.
                mAdView.setId(View.generateViewId());
                mAdView.setAdSize(AdSize.SMART_BANNER);

                // Wraps the banner's size and pins one edge to the parent: "BOTTOM" ties its
                // bottom to the parent's bottom, "TOP" ties its top to the parent's top. The
                // position was already normalized above, so one of these two is taken.
                ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (mPosition.equals("BOTTOM")) lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                else if (mPosition.equals("TOP")) lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                else mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "mPosition=" + mPosition);
                mAdView.setLayoutParams(lp);

                mAdView.setAdUnitId(mId);
                // The view is placed in the caller's layout at once, before any ad has loaded.
                mLayout.addView(mAdView);

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        loaded();
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        failedToLoad(errorCode);
                    }
                    @Override
                    public void onAdOpened() {
                        opened();
                    }
                    @Override
                    public void onAdClicked() {
                        clicked();
                    }
                    @Override
                    public void onAdLeftApplication() {
                        leftApplication();
                    }
                    @Override
                    public void onAdClosed() {
                        closed();
                    }
                });
                break;
            }
            case "REWARD":{
                // Takes the SDK's rewarded-video instance for this context instead of constructing
                // one; the ad unit id is passed later to loadAd.
                mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
                mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        loaded();
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        opened();
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        started();
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        closed();
                    }

                    @Override
                    public void onRewarded(RewardItem rewardItem) {
                        // Counts grants only; the reward type and amount in rewardItem are not
                        // used.
                        mRewardNb++;
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                         leftApplication();
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        failedToLoad(errorCode);
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        completed();
                    }
                });
                break;
            }
            default:{
                mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "Unknown mAdType.");
                break;
            }
        }

        // The first request is sent only after the listener is attached, so its loaded or failed
        // callback reaches the handlers below.
        if (mAutoLoad) load();
    }

    /**
     * Shows an interstitial or rewarded ad only after loaded(); if a request is still running or
     * none was made, it records a MISSING_RESOURCE error instead. For banners it only records an
     * error.
     */
    public void show() {
        switch(mType) {
            case "INTERSTITIAL" :{
                if (mAdLoaded) mInterstitialAd.show();
                else if (mAdLoading) mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Trying to show but ad is still loading.");
                else mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Trying to show ad without loading it.");
                break;
            }
            case "REWARD":{
                if (mAdLoaded) mRewardedVideoAd.show();
                else if (mAdLoading) mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Trying to show but ad is still loading.");
                else mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Trying to show ad without loading it.");
                break;
            }
            case "BANNER":{
                mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "Useless function show called with a BANNER.");
                break;
            }
            default: {
                mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "Unknown mAdType.");
                break;
            }
        }
    }

    /**
     * Resets every status flag and marks loading before sending a fresh AdRequest, so the getters
     * describe only the newest request. Example: after a close with auto-load on, closed() sets
     * mAdClose but load() clears it at once, so isClosed() reads true only when auto-load is off.
     */
    public void load() {
        mAdLoading = true;
        mAdLoaded = false;
        mAdOpen = false;
        mAdClicked = false;
        mAdLeft = false;
        mAdClose = false;
        mAdStart = false;
        mAdComplete = false;

        switch(mType) {
            case "INTERSTITIAL" :{
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                break;
            }
            case "REWARD":{
                // Rewarded ads take the unit id with each request, unlike the other two kinds,
                // which received it in the constructor.
                mRewardedVideoAd.loadAd(mId, new AdRequest.Builder().build());
                break;
            }
            case "BANNER":{
                AdRequest adRequest = new AdRequest.Builder().build();
                if (mAdView != null) mAdView.loadAd(adRequest);
                else mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "mAdView == null.");
                break;
            }
            default: {
                mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "Unknown mAdType.");
                break;
            }
        }
    }

    /**
     * pause and resume act only on banners and do nothing for the other types; destroy also
     * releases a rewarded ad.
     */
    public void pause() {
        if (mType.equals("BANNER")) {
            if (mAdView != null) mAdView.pause();
        }
    }

    public void resume() {
        if (mType.equals("BANNER")) {
            if (mAdView != null) mAdView.resume();
        }
    }

    public void destroy() {
        if (mType.equals("BANNER")) {
            if (mAdView != null) mAdView.destroy();
        }
        else if (mType.equals("REWARD")) {
            if (mRewardedVideoAd != null) mRewardedVideoAd.destroy(mContext);
        }
    }

    /**
     * Poll these after load() or show(); each reflects only the callbacks received since the most
     * recent load().
     */
    public boolean isLoading() {
        return mAdLoading;
    }

    public boolean isLoaded() {
        return mAdLoaded;
    }

    public boolean isOpen() {
        return mAdOpen;
    }

    public boolean isClicked() {
        return mAdClicked;
    }

    public boolean isLeft() {
        return mAdLeft;
    }

    public boolean isClosed() {
        return mAdClose;
    }

    public boolean isStarted() {
        return mAdStart;
    }

    public boolean isCompleted() {
        return mAdComplete;
    }

    /**
     * Returns the number of rewards since the previous call and resets it to zero, so two calls in
     * a row after one grant return 1 and then 0.
     */
    public int getReward() {
        int reward = mRewardNb;
        mRewardNb = 0;
        return reward;
    }

    public void setAutoLoad(boolean autoLoad) {
        mAutoLoad = autoLoad;
    }

    /**
     * When true, loaded() calls show() as soon as a load succeeds, including each automatic reload
     * after a close.
     */
    public void setAutoShowWhenLoaded(boolean autoShowWhenLoaded) {
        mAutoShowWhenLoaded = autoShowWhenLoaded;
    }

    /**
     * Puts the single id into a one-element list and installs it as the global MobileAds request
     * configuration, replacing the earlier one.
     */
    public void setTestDeviceIds(String deviceId) {
        List<String> testDeviceIds = Arrays.asList(deviceId);
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Flags are updated before the optional show() so that show() finds mAdLoaded true.
     */
    private void loaded() {
        mAdLoading = false;
        mAdLoaded = true;
        if (mAutoShowWhenLoaded) show();
    }
    /**
     * Clears both load flags so a failed request reads as neither loading nor loaded, then records
     * the SDK code with its name. Codes outside 0 to 3 are reported as unknown, e.g. 7 gives
     * "Unknown code. Code= 7".
     */
    private void failedToLoad(int error) {
        mAdLoading = false;
        mAdLoaded = false;
        switch (error) {
            case 0:
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Unable to load advertising: ERROR_CODE_INTERNAL_ERROR. Code=" + error);
                break;
            case 1:
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Unable to load advertising: ERROR_CODE_INVALID_REQUEST. Code=" + error);
                break;
            case 2:
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Unable to load advertising: ERROR_CODE_NETWORK_ERROR. Code=" + error);
                break;
            case 3:
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Unable to load advertising: ERROR_CODE_NO_FILL. Code=" + error);
                break;
            default:
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE, "Unable to load advertising: Unknown code. Code= " + error);
        }
    }
    private void opened() {
        mAdOpen = true;
    }
    private void clicked() {
        mAdClicked = true;
    }
    private void leftApplication() {
        mAdLeft = true;
    }
    /**
     * With auto-load on, the next ad is requested as soon as this one closes.
     */
    private void closed() {
        mAdClose = true;
        if (mAutoLoad) load();
    }
    private void started() {
        mAdStart = true;
    }
    private void completed() {
        mAdComplete = true;
    }
}
