/*
 * A Price that also carries the display cost, cost per day, plan and its own product id, all read
 * after the base fields.
 */
package com.talbevan.android.meetserver.models;

import org.json.JSONObject;

public class Subscription extends Price {
    private String productId;
    private String cost;
    private String costPerDay;
    private String plan;

    public String getCost() {
        return cost;
    }

    public String getCostPerDay() {
        return costPerDay;
    }

    public String getPlan() {
        return plan;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);

        cost = jsonObject.optString("@cost");
        costPerDay = jsonObject.optString("@costPerDay");
        productId = jsonObject.optString("@productId");
        plan = jsonObject.optString("@plan");
    }

    @Override
    public Subscription create() {
        return new Subscription();
    }
}
