// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;

/** A rewarded video: loaded for an ad unit, then played through once for one reward at its end. */
public final class RewardedVideoAd {
    private RewardedVideoAdListener mListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        StandIn.answerLoad(adUnitId, () -> mListener.onRewardedVideoAdLoaded(),
                code -> mListener.onRewardedVideoAdFailedToLoad(code));
    }

    public void show() {
        StandIn.post(() -> {
            mListener.onRewardedVideoAdOpened();
            mListener.onRewardedVideoStarted();
        });
        StandIn.afterPlayTime(() -> {
            mListener.onRewarded(new RewardItem() {});
            mListener.onRewardedVideoCompleted();
            mListener.onRewardedVideoAdClosed();
        });
    }
}
