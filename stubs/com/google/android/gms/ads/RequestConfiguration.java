// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

import java.util.List;

/** Settings for every request; every ad here is a test ad, so it carries nothing more. */
public final class RequestConfiguration {
    private RequestConfiguration() {}

    public static final class Builder {
        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
