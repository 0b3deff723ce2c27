/*
 * Holds the Appodeal SDK setup and two ways to show ads. initialize turns off auto caching for
 * native ads, starts interstitial, banner and native formats, and then asks for five native ads
 * once the SDK reports it has finished. showInterstitial only shows when that format is
 * initialized. getNativeAd takes the loaded natives once and hands them out by index.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeMediaViewContentType;
import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;

import java.util.List;

public class AppodealManager {

    private static final String APP_KEY = "YOUR_APPODEAL_APP_KEY";

    /**
     * Set only in the initialization callback, so calls made before that callback fires pass this
     * guard.
     */
    private volatile boolean initialized;

    private List<NativeAd> nativeAds;

    public void initialize(final Activity activity) {
        if (initialized) return;
        // Disable auto cache for native ads; they are loaded only when Appodeal.cache is called
        Appodeal.setAutoCache(Appodeal.NATIVE, false);
        Appodeal.setPreferredNativeContentType(NativeMediaViewContentType.NoVideo);
        // Initialize Appodeal
        Appodeal.initialize(activity, APP_KEY, Appodeal.INTERSTITIAL
                | Appodeal.BANNER | Appodeal.NATIVE, new ApdInitializationCallback() {
            @Override
            public void onInitializationFinished(@Nullable List<ApdInitializationError> list) {
                initialized = true;
                // Load native ads manually since auto cache is disabled
                Appodeal.cache(activity, Appodeal.NATIVE, 5);
                if (list != null) {
                    for (ApdInitializationError error : list) {
                        Log.w("Appodeal", "onInitializationFinished error: " + error.getMessage());
                    }
                }
            }
        });
    }

    public void showInterstitial(Activity activity) {
        if (Appodeal.isInitialized(Appodeal.INTERSTITIAL)) {
            Appodeal.show(activity, Appodeal.INTERSTITIAL);
        }
    }

    public NativeAd getNativeAd(int index) {
        // The list is cached on the first call that finds natives loaded and takes every available
        // ad; later calls never refresh it.
        if (nativeAds == null && Appodeal.isLoaded(Appodeal.NATIVE)) {
            nativeAds = Appodeal.getNativeAds(Appodeal.getAvailableNativeAdsCount());
        }
        NativeAd nativeAd = null;
        if (nativeAds != null && !nativeAds.isEmpty()) {
            // The index wraps round the cached list: with 5 ads, index 7 returns the ad at
            // position 2. The result is null while nothing is cached.
            nativeAd = nativeAds.get(index % nativeAds.size());
        }
        return nativeAd;
    }
}
