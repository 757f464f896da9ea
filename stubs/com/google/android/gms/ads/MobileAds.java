// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;

/** The ad service's entry: its start, the rewarded video and the request configuration. */
public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        StandIn.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** Every ad here is a test ad, so the test devices change nothing. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
