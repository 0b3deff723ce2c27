/*
 * Reads the text of a vote result from the "voteResult" object after the base Response part; the
 * field stays null without that object.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;

import org.json.JSONObject;

public class WantDateVoteResponse extends Response {
    private String voteMessage;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject object = jsonObject.optJSONObject("voteResult");
        if (object != null) {
            // Read without the @ prefix, so this is a child value of the result rather than one of
            // its attributes.
            voteMessage = object.optString("message");
        }
    }

    public String getVoteMessage() {
        return voteMessage;
    }
}
