// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad: loaded, then shown once, opened and closed after its play time. */
public final class InterstitialAd {
    private AdListener mListener = new AdListener() {};
    private String mAdUnitId;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        StandIn.answerLoad(mAdUnitId, mListener::onAdLoaded, mListener::onAdFailedToLoad);
    }

    public void show() {
        StandIn.post(mListener::onAdOpened);
        StandIn.afterPlayTime(mListener::onAdClosed);
    }
}
