// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

/** One request for an ad; it carries nothing more here. */
public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
