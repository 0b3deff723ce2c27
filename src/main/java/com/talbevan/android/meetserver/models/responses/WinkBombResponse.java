/*
 * Parses a wink bomb reply, reading the balance through MoneyResponse and then the number of winks
 * and the cost from "winkBombResult".
 */
package com.talbevan.android.meetserver.models.responses;

import org.json.JSONObject;

public class WinkBombResponse extends MoneyResponse {
    private int numWinks;
    private int cost;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject bombResult = jsonObject.optJSONObject("winkBombResult");
        if (bombResult != null) {
            // "@count" and "@points" give 0 when missing; both fields also stay 0 without the
            // result object.
            numWinks = bombResult.optInt("@count");
            cost = bombResult.optInt("@points");
        }
    }

    public int getCost() {
        return cost;
    }

    public int getNumWinks() {
        return numWinks;
    }
}
