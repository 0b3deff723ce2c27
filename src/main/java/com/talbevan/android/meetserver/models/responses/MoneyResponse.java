/*
 * Reads the point balance from a reply's "balance" object after the base part; subclasses that
 * extend it call this fromJson first and then read their own entries.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;

import org.json.JSONObject;

public class MoneyResponse extends Response {
    private int points;
    private boolean balanceAvailable;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject balanceObject = jsonObject.optJSONObject("balance");
        if (balanceObject != null) {
            // The flag is inverted from "@unavailable", so the balance counts as available unless
            // that key is true; without a balance object both fields keep false and 0.
            balanceAvailable = !balanceObject.optBoolean("@unavailable", false);
            points = balanceObject.optInt("@points");
        }
    }

    public int getPoints() {
        return points;
    }

    public boolean isBalanceAvailable() {
        return balanceAvailable;
    }
}
