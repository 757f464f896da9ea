// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads.initialization;

/** What MobileAds.initialize hands its listener once it is done. */
public interface InitializationStatus {
}
