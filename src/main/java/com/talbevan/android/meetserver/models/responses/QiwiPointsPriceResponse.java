/*
 * Reads points prices from the "BuyPoints" array inside a reply's "qiwiPaymentInfo" object, after
 * the base Response part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.PointsPrice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QiwiPointsPriceResponse extends Response {
    private List<PointsPrice> prices;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject buyNode = jsonObject.optJSONObject("qiwiPaymentInfo");
        if (buyNode != null) {
            JSONArray pricesNode = JSONUtils.array(buyNode, "BuyPoints");
            // Unlike PointsPriceResponse, the list is created only once the array is found, so
            // getPrices returns null when either the object or the array is missing.
            if (pricesNode != null) {
                prices = new ArrayList<PointsPrice>(5);
                JSONUtils.fillJSONableList(pricesNode, prices, new PointsPrice());
            }
        }
    }

    public List<PointsPrice> getPrices() {
        return prices;
    }
}
