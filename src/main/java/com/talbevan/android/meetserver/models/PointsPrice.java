/*
 * Describes one points package offered for purchase, filled from JSON with its product id, plan,
 * cost text, points count and a list of bonus strings; it is also Serializable.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsPrice implements JSONable, Serializable {

    private String plan;

    private String cost;

    private String productId;

    private int points;

    private String[] bonuses;

    public PointsPrice() {
    }

    public String[] getBonuses() {
        return bonuses;
    }

    public String getCost() {
        return cost;
    }

    public String getPlan() {
        return plan;
    }

    public int getPoints() {
        return points;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public PointsPrice create() {
        return new PointsPrice();
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        productId = jsonObject.optString("@productId");
        plan = jsonObject.optString("@plan");
        cost = jsonObject.optString("@cost");
        points = jsonObject.optInt("@points");

        // The "bonus" key may hold an array or a single string. An array of two items gives a
        // two-element bonuses array in the same order.
        JSONArray bonus = JSONUtils.array(jsonObject, "bonus");
        if (bonus != null) {
            bonuses = new String[bonus.length()];
            for (int i = 0; i < bonuses.length; i++) {
                bonuses[i] = bonus.optString(i);
            }
        }
        else {
            // Fallback for a single value: "bonus": "extra" gives {"extra"}. A missing or empty
            // value leaves bonuses null, so callers must check for null.
            String singleBonus = jsonObject.optString("bonus");
            if (singleBonus != null && singleBonus.length() > 0) {
                bonuses = new String[1];
                bonuses[0] = singleBonus;
            }
        }
    }
}
