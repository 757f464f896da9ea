// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

/** A banner of its ad size: once its ad is loaded, it shows as a solid strip with the word "Ad". */
public class AdView extends TextView {
    private AdListener mListener = new AdListener() {};
    private AdSize mAdSize;
    private String mAdUnitId;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x1A, 0x23, 0x7E));
        setTextColor(Color.WHITE);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        super.onMeasure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(mAdSize.mHeightDp * metrics.density), MeasureSpec.EXACTLY));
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
