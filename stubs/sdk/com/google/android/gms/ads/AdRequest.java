// Stand-in for Google Mobile Ads, which is not served. It loads nothing: every loadAd reports a
// "no fill" failure to the AdListener.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
