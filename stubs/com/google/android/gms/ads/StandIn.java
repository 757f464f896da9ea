// Stand-in for the Google Mobile Ads SDK (no ad service can be reached here): the shared part
// of this package's stand-in classes.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.IntConsumer;

/** Runs the ad service's answers on the main thread, as the real service does. */
public final class StandIn {
    /** Error code of a request that the service refuses. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** How long a shown ad plays before its user, who watches it to the end, is back. */
    public static final long PLAY_TIME_MILLIS = 5000;

    private StandIn() {}

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Answers once a shown ad has played for PLAY_TIME_MILLIS. */
    public static void afterPlayTime(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, PLAY_TIME_MILLIS);
    }

    /** Answers a load: loaded, or failed with code 1 when no ad unit id was given. */
    public static void answerLoad(String adUnitId, Runnable loaded, IntConsumer failed) {
        post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) failed.accept(ERROR_CODE_INVALID_REQUEST);
            else loaded.run();
        });
    }
}
