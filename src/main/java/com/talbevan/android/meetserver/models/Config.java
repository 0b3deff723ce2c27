/*
 * Holds server-supplied settings read from one JSON object by fromJson: feature switches, version
 * strings, audio and wish limits, the payment methods on offer and which ad placements are shown.
 * fromJson must run before the getters, because most fields start at Java defaults and
 * getOfferProviders reads a string that only fromJson sets. Several inputs change shape on the way
 * in: a pipe-separated payment list becomes four flags, and the server's "disabled" or "hidden"
 * keys become inverted "enabled" flags.
 */
package com.talbevan.android.meetserver.models;

import android.text.TextUtils;

import com.talbevan.android.meetserver.json.JSONable;

import java.io.Serializable;

import org.json.JSONObject;

public class Config implements JSONable, Serializable {

    public static final String OP_MEET_24 = "Meet24";
    public static final String OP_FYBER = "Fyber";
    public static final String OP_FLURRY = "Flurry";
    public static final String OP_AARKI = "Aarki";
    public static final String OP_TAPJOY = "Tapjoy";

    private boolean showEthnicityAtSearch;
    private String pointsPriceVersion;
    private String paymentsVersion;
    private boolean freeGiftsAvailable;
    /**
     * Starts at DEF_AUDIO_DURATION (60 seconds), so an instance that was never parsed still
     * reports a non-zero limit.
     */
    private int maxAudioDuration = DEF_AUDIO_DURATION;
    private boolean recordAudioEnabled;
    private boolean recordVideoEnabled;
    private String citiesVersion;
    private boolean encountersEnabled;
    private String offerProviders;
    private boolean checkMessagesOnlyForPremium;
    private boolean newsfeedInsteadShare;
    private boolean smsPaymentEnabled;
    private boolean wmPaymentEanbled;
    private boolean qiwiPaymentEnabled;
    private boolean mcPaymentEnabled;
    private boolean bannerAdsEnabled;
    private boolean appodealAdsEnabled;
    private boolean flirtAdsEnabled;
    private boolean newsfeedAdsEnabled;
    private boolean chatBannerAdsEnabled;
    private boolean newsfeedBannerAdsEnabled;
    private boolean randomPaymentPopupEnabled;
    private boolean wishesEnabled;
    private int wishDuration;
    private boolean newWishAroundPushesDisabled;

    public static final int DEF_AUDIO_DURATION = 60;

    @Override
    public void fromJson(JSONObject json) {
        // Keys carry an "@" prefix and do not always match field names: @productsVersion feeds
        // pointsPriceVersion and @priceListVersion feeds paymentsVersion. Renaming a field
        // therefore does not change what is read.
        showEthnicityAtSearch = json.optBoolean("@showEthnicity");
        pointsPriceVersion = json.optString("@productsVersion");
        paymentsVersion = json.optString("@priceListVersion");
        freeGiftsAvailable = json.optBoolean("@freeGiftsPresent");
        // A missing key falls back to the same 60, whereas wishDuration below falls back to 0.
        maxAudioDuration = json.optInt("@maxAudioDurationSec", DEF_AUDIO_DURATION);
        recordAudioEnabled = json.optBoolean("@recordAudioEnabled");
        recordVideoEnabled = json.optBoolean("@recordVideoEnabled");
        citiesVersion = json.optString("@citiesVersion");
        encountersEnabled = json.optBoolean("@encountersEnabled");
        offerProviders = json.optString("@offerProviders");
        checkMessagesOnlyForPremium = json.optBoolean("@checkMessagesOnlyForPremium");
        newsfeedInsteadShare = json.optBoolean("@newsfeedInsteadShare");

        // The value is a pipe-separated list matched without regard to case: "SMS|qiwi" sets
        // smsPaymentEnabled and qiwiPaymentEnabled, and an unknown token such as "card" is
        // skipped. The loop only ever sets flags to true, so parsing again into the same instance
        // does not clear a method that was enabled earlier.
        String alternatePaymentMethods = json.optString("@alternatePaymentMethods");
        if (!TextUtils.isEmpty(alternatePaymentMethods)) {
            String[] paymentMethods = alternatePaymentMethods.split("\\|");
            for (String pm : paymentMethods) {
                if ("sms".equalsIgnoreCase(pm)) {
                    smsPaymentEnabled = true;
                } else if ("webmoney".equalsIgnoreCase(pm)) {
                    wmPaymentEanbled = true;
                } else if ("qiwi".equalsIgnoreCase(pm)) {
                    qiwiPaymentEnabled = true;
                } else if ("mc".equalsIgnoreCase(pm)) {
                    mcPaymentEnabled = true;
                }
            }
        }

        // The server sends opt-out keys, and negating them means a missing key (optBoolean gives
        // false) leaves that placement enabled; for example, with no @adHidden, bannerAdsEnabled
        // is true.
        bannerAdsEnabled = !json.optBoolean("@adHidden");
        appodealAdsEnabled = !json.optBoolean("@appodealDisabled");
        flirtAdsEnabled = !json.optBoolean("@flirtAdsDisabled");
        newsfeedAdsEnabled = !json.optBoolean("@newsfeedAdsDisabled");
        chatBannerAdsEnabled = !json.optBoolean("@chatBannerAdsDisabled");
        newsfeedBannerAdsEnabled = !json.optBoolean("@newsfeedBannerAdsDisabled");
        randomPaymentPopupEnabled = !json.optBoolean("@randomPaymentPopupDisabled");
        wishesEnabled = json.optBoolean("@wishesEnabled");
        wishDuration = json.optInt("@wishDuration");
        newWishAroundPushesDisabled = json.optBoolean("@newWishAroundPushesDisabled");
    }

    public String getCitiesVersion() {
        return citiesVersion;
    }

    public int getMaxAudioDuration() {
        return maxAudioDuration;
    }

    /**
     * Splits the stored pipe-separated string, so "Fyber|Tapjoy" gives two entries in that order;
     * offerProviders must already have been set by fromJson.
     */
    public String[] getOfferProviders() {
        String[] res = offerProviders.split("\\|");
        if (res == null || res.length == 0) {
            res = new String[]{OP_FYBER};
        }
        return res;
    }

    public String getPaymentsVersion() {
        return paymentsVersion;
    }

    public String getPointsPriceVersion() {
        return pointsPriceVersion;
    }

    public int getWishDuration() {
        return wishDuration;
    }

    public boolean isAppodealAdsEnabled() {
        return appodealAdsEnabled;
    }

    public boolean isBannerAdsEnabled() {
        return bannerAdsEnabled;
    }

    public boolean isChatBannerAdsEnabled() {
        return chatBannerAdsEnabled;
    }

    public boolean isCheckMessagesOnlyForPremium() {
        return checkMessagesOnlyForPremium;
    }

    public boolean isEncountersEnabled() {
        return encountersEnabled;
    }

    public boolean isFlirtAdsEnabled() {
        return flirtAdsEnabled;
    }

    public boolean isFreeGiftsAvailable() {
        return freeGiftsAvailable;
    }

    public boolean isMcPaymentEnabled() {
        return mcPaymentEnabled;
    }

    public boolean isNewWishAroundPushesDisabled() {
        return newWishAroundPushesDisabled;
    }

    public boolean isNewsfeedAdsEnabled() {
        return newsfeedAdsEnabled;
    }

    public boolean isNewsfeedBannerAdsEnabled() {
        return newsfeedBannerAdsEnabled;
    }

    public boolean isNewsfeedInsteadShare() {
        return newsfeedInsteadShare;
    }

    public boolean isQiwiPaymentEnabled() {
        return qiwiPaymentEnabled;
    }

    public boolean isRandomPaymentPopupEnabled() {
        return randomPaymentPopupEnabled;
    }

    public boolean isRecordAudioEnabled() {
        return recordAudioEnabled;
    }

    public boolean isRecordVideoEnabled() {
        return recordVideoEnabled;
    }

    public boolean isShowEthnicityAtSearch() {
        return showEthnicityAtSearch;
    }

    public boolean isSmsPaymentEnabled() {
        return smsPaymentEnabled;
    }

    public boolean isWishesEnabled() {
        return wishesEnabled;
    }

    public boolean isWmPaymentEanbled() {
        return wmPaymentEanbled;
    }

    @Override
    public Config create() {
        return new Config();
    }
}
