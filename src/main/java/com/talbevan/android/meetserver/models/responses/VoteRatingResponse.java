/*
 * Reads a user's rating value and vote count from a reply's "userRating" object after the base
 * Response part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.models.User;

import org.json.JSONObject;

public class VoteRatingResponse extends Response {
    private float userRating;
    private int voteCount;
    /**
     * Never set by parsing; it holds only what a caller passes to setUser.
     */
    private User user;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject userRatingObject = jsonObject.optJSONObject("userRating");
        if (userRatingObject != null) {
            // The default 0 replaces optDouble's usual NaN for a missing "@value", and the double
            // is then narrowed to float; without the object both rating and count stay 0.
            userRating = (float) userRatingObject.optDouble("@value", 0);
            voteCount = userRatingObject.optInt("@voteCount");
        }
    }

    public User getUser() {
        return user;
    }

    public float getUserRating() {
        return userRating;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
