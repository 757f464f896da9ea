// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/** Settings for every request, such as the devices that get test ads. */
public final class RequestConfiguration {
    private final List<String> mTestDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        mTestDeviceIds = testDeviceIds;
    }

    public static final class Builder {
        private List<String> mTestDeviceIds = new ArrayList<>();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            mTestDeviceIds = new ArrayList<>(testDeviceIds);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(mTestDeviceIds);
        }
    }
}
