/*
 * Reads a points price list and its version from the "Buy" object of a reply, after the base
 * Response part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.PointsPrice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PointsPriceResponse extends Response {
    private List<PointsPrice> prices;
    private String version;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // The list is created before the lookup, so getPrices returns an empty list rather than
        // null when "Buy" is absent. The 5 only sets the initial capacity.
        prices = new ArrayList<PointsPrice>(5);
        JSONObject buyNode = jsonObject.optJSONObject("Buy");
        if (buyNode != null) {
            // Feeds the overriding getVersion; it stays null when "Buy" is absent.
            version = buyNode.optString("@version");
            JSONUtils.fillJSONableList(JSONUtils.array(buyNode, "BuyPoints"), prices, new PointsPrice());
        }
    }

    public List<PointsPrice> getPrices() {
        return prices;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
