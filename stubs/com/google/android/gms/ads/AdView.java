// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner: a view that shows itself once its ad is loaded. */
public class AdView extends View {
    private AdListener mListener = new AdListener() {};
    private String mAdUnitId;
    private AdSize mAdSize;
    private boolean mPaused;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (mDestroyed) return;
        StandIn.answerLoad(mAdUnitId, () -> {
            setVisibility(VISIBLE);
            mListener.onAdLoaded();
        }, mListener::onAdFailedToLoad);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void destroy() {
        mDestroyed = true;
        setVisibility(GONE);
    }
}
