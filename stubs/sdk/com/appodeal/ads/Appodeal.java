// Stand-in for the Appodeal SDK, which is not served. It has nothing to show: initialization still
// calls back (without errors), but no ad is ever loaded or shown.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.initializing.ApdInitializationCallback;

import java.util.ArrayList;
import java.util.List;

public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int NATIVE = 512;

    private static volatile int initializedTypes;

    private Appodeal() {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setPreferredNativeContentType(NativeMediaViewContentType contentType) {
    }

    /** Posts onInitializationFinished(null), i.e. no errors, to the main looper. */
    public static void initialize(Context context, String appKey, final int adTypes,
                                  final ApdInitializationCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initializedTypes |= adTypes;
            if (callback != null) {
                callback.onInitializationFinished(null);
            }
        });
    }

    public static boolean isInitialized(int adTypes) {
        return (initializedTypes & adTypes) == adTypes;
    }

    public static void cache(Activity activity, int adTypes, int count) {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static int getAvailableNativeAdsCount() {
        return 0;
    }

    public static List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>();
    }
}
