// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads.reward;

/** The reward that a watched video gives. */
public interface RewardItem {
}
