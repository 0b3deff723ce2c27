/*
 * Parses a server reply into a list of per-purse point price entries, after the base Response has
 * read its own fields. fromJson descends into the "webMoneyPaymentInfo" object, takes its "purse"
 * array and has JSONUtils fill the list using a WmPursePointsPrice instance. Each entry then
 * parses its "@prefix" string and its "BuyPoints" array into PointsPrice items in the same way.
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

public class WmPointsPriceResponse extends Response {

    /**
     * Stays null when the reply lacks the payment object or the purse array, so callers must check
     * it before iterating.
     */
    private List<WmPursePointsPrice> pursePointsPrices;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        JSONObject wmJson = json.optJSONObject("webMoneyPaymentInfo");
        if (wmJson == null) return;

        JSONArray purseJson = JSONUtils.array(wmJson, "purse");
        if (purseJson != null) {
            pursePointsPrices = new ArrayList<WmPursePointsPrice>(3);
            JSONUtils.fillJSONableList(purseJson, pursePointsPrices, new WmPursePointsPrice());
        }
    }

    public List<WmPursePointsPrice> getPursePointsPrices() {
        return pursePointsPrices;
    }

    public static class WmPursePointsPrice implements JSONable {

        private String prefix;
        /**
         * Stays null when the entry has no "BuyPoints" array.
         */
        private List<PointsPrice> prices;

        @Override
        public void fromJson(JSONObject json) {
            prefix = json.optString("@prefix");

            JSONArray buyPointsJson = JSONUtils.array(json, "BuyPoints");
            if (buyPointsJson != null) {
                prices = new ArrayList<PointsPrice>(5);
                JSONUtils.fillJSONableList(buyPointsJson, prices, new PointsPrice());
            }
        }

        /**
         * Returns a new, empty instance on each call, unlike fromJson, which fills the current
         * one.
         */
        @Override
        public WmPursePointsPrice create() {
            return new WmPursePointsPrice();
        }

        public String getPrefix() {
            return prefix;
        }

        public List<PointsPrice> getPrices() {
            return prices;
        }
    }
}
