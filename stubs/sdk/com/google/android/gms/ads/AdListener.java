// Stand-in for Google Mobile Ads, which is not served. It loads nothing: every loadAd reports a
// "no fill" failure to the AdListener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
