/*
 * Parses the reply to opening a match: the inherited MoneyResponse part reads the balance, and
 * this part reads the "matchUser" object.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.models.MatchUser;

import org.json.JSONObject;

public class WantDateOpenMatchResponse extends MoneyResponse {

    private MatchUser matchUser;

    public WantDateOpenMatchResponse() {
    }

    public WantDateOpenMatchResponse(MatchUser matchUser) {
        this.matchUser = matchUser;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject object = jsonObject.optJSONObject("matchUser");
        if (object != null) {
            // A MatchUser given to the constructor is updated in place; without one, a new object
            // is made only when the reply contains "matchUser", so getMatchUser can stay null.
            if (matchUser == null) {
                matchUser = new MatchUser();
            }
            matchUser.fromJson(object);
        }
    }

    public MatchUser getMatchUser() {
        return matchUser;
    }
}
