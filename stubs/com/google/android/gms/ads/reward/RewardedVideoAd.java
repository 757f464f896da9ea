// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;

import java.util.function.Consumer;

/** A rewarded video: loaded for an ad unit, then played through once for one reward at its end. */
public final class RewardedVideoAd {
    private RewardedVideoAdListener mListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        StandIn.answerLoad(adUnitId, () -> tell(RewardedVideoAdListener::onRewardedVideoAdLoaded),
                code -> tell(listener -> listener.onRewardedVideoAdFailedToLoad(code)));
    }

    public void show() {
        StandIn.post(() -> tell(listener -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
        }));
        StandIn.afterPlayTime(() -> tell(listener -> {
            listener.onRewarded(new RewardItem() {});
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoAdClosed();
        }));
    }

    /** Lets go of the listener: a destroyed ad answers nobody. */
    public void destroy(Context context) {
        mListener = null;
    }

    private void tell(Consumer<RewardedVideoAdListener> answer) {
        if (mListener != null) answer.accept(mListener);
    }
}
