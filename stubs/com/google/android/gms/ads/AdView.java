// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner: a view that shows itself once its ad is loaded. */
public class AdView extends View {
    private AdListener mListener = new AdListener() {};
    private String mAdUnitId;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /** Every banner here takes the full width, so the size changes nothing. */
    public void setAdSize(AdSize adSize) {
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

    /** Nothing plays inside a banner here, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
        setVisibility(GONE);
    }
}
