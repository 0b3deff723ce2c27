/*
 * Parses SMS payment options grouped by country. The reply's "smsPaymentInfo" object holds a
 * "country" array, and each country holds an "sms" array of prices. Each level builds its list
 * only when its array is found, so either getter can return null. SmsPointsPrice extends
 * PointsPrice and adds the number and text to send.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.models.PointsPrice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsPointsPriceResponse extends Response {
    /**
     * Null when "smsPaymentInfo" or its "country" array is absent.
     */
    private List<SmsCountryPrice> countryPrices;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject buyNode = jsonObject.optJSONObject("smsPaymentInfo");
        if (buyNode != null) {
            JSONArray countryNode = JSONUtils.array(buyNode, "country");
            if (countryNode != null) {
                countryPrices = new ArrayList<SmsCountryPrice>(5);
                JSONUtils.fillJSONableList(countryNode, countryPrices, new SmsCountryPrice());
            }
        }
    }

    public List<SmsCountryPrice> getCountryPrices() {
        return countryPrices;
    }

    /**
     * One country entry, with its display name, a default flag and its own SMS price list.
     */
    public static class SmsCountryPrice implements JSONable {
        private String name;
        private boolean useAsDefault;
        private List<SmsPointsPrice> prices;

        @Override
        public void fromJson(JSONObject object) {
            name = object.optString("@name");
            // optBoolean yields false when "@default" is missing, so a country is the default only
            // when flagged.
            useAsDefault = object.optBoolean("@default");
            // Each "sms" entry is parsed through the SmsPointsPrice prototype, so list items carry
            // the SMS number and text as well as the inherited price data.
            JSONArray priceNode = JSONUtils.array(object, "sms");
            if (priceNode != null) {
                prices = new ArrayList<SmsPointsPrice>(5);
                JSONUtils.fillJSONableList(priceNode, prices, new SmsPointsPrice());
            }
        }

        public String getName() {
            return name;
        }

        public List<SmsPointsPrice> getPrices() {
            return prices;
        }

        public boolean isUseAsDefault() {
            return useAsDefault;
        }

        @Override
        public SmsCountryPrice create() {
            return new SmsCountryPrice();
        }
    }

    /**
     * A points price that also holds the SMS number and the message text that pay for it.
     */
    public static class SmsPointsPrice extends PointsPrice {
        private String number;
        private String text;

        @Override
        public void fromJson(JSONObject object) {
            // The SMS-specific keys are read first; super.fromJson then fills the inherited price
            // fields from the same object.
            number = object.optString("@smsNumber");
            text = object.optString("@smsText");
            super.fromJson(object);
        }

        public String getNumber() {
            return number;
        }

        public String getText() {
            return text;
        }

        /**
         * Overrides create so list fillers given this prototype produce SmsPointsPrice objects
         * rather than plain PointsPrice ones.
         */
        @Override
        public SmsPointsPrice create() {
            return new SmsPointsPrice();
        }
    }
}
