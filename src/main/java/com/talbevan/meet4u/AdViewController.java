/*
 * Wraps one AdView: init hides it, loads a banner only when asked to and when Google Play services
 * reports success, and shows it once an ad arrives. pause, resume and destroy pass lifecycle calls
 * straight to the view.
 */
package com.talbevan.meet4u;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class AdViewController {

    interface AdViewListener {

    }

    private final AdView adView;

    private AdViewListener adViewListener;

    public AdViewController(AdView adView) {
        this.adView = adView;
    }

    public void destroy() {
        adView.destroy();
    }
    
    public void init(boolean show) {
        // Hidden first so that a skipped, failed or pending load leaves no blank space; only
        // onAdLoaded makes the view visible.
        adView.setVisibility(View.GONE);

        if (!show) return;

        // Check if play services is available
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(adView.getContext());
        if (status != ConnectionResult.SUCCESS) return;

        // The listener is attached before loadAd so the loaded and failed callbacks for this
        // request reach it.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d("GoogleAds", "onAdFailedToLoad: " + error);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });


        // Anything thrown while building or loading the request is swallowed, so the view just
        // stays hidden.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // Load ad
            adView.loadAd(adRequest);
        } catch (Throwable e) {
            // Ignore load failures
        }
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void setAdViewListener(AdViewListener l) {
    }

}
