package com.talbevan.android.meetserver.models.responses;

import org.json.JSONObject;

/**
 * The answer to a Play purchase: the envelope's status tells whether the server accepted it, and
 * the balance the points after it.
 */
public class AddPointsResponse extends MoneyResponse {

    private String status;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        status = jsonObject.optString("@status");
    }

    public String getStatus() {
        return status;
    }
}
