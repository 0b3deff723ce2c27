/*
 * Holds one feed row view and a text view for a native ad's title. init must run after inflation
 * so the ad text view is found before applyAd uses it; addContent puts the row in place, and
 * applyAd shows or hides the ad text.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;
import com.talbevan.android.FindView;

/**
 * A news feed row with a native ad below it; without an ad the row shows alone.
 */
public class NativeAdRowView extends LinearLayout {

    private View content;
    private TextView adView;

    public NativeAdRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        adView = FindView.id(this, R.id.ad);
    }

    public void addContent(View content) {
        this.content = content;
        // Index 0 puts the row ahead of the ad view that came from inflation.
        addView(content, 0);
    }

    public View getContent() {
        return content;
    }

    public void applyAd(NativeAd ad) {
        adView.setVisibility(ad == null ? GONE : VISIBLE);
        if (ad != null) {
            adView.setText(ad.getTitle());
        }
    }
}
