// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

/** Hears what happens to a banner or an interstitial; every answer comes on the main thread. */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdLeftApplication() {}
    public void onAdClosed() {}
}
