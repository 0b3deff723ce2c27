/*
 * Parses a paged list of a user's gifts.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Gift;

import java.util.ArrayList;

import org.json.JSONObject;

public class ViewGiftsResponse extends PagedResponse<Gift> {

    @Override
    public void fromJson(JSONObject jsonObject) {
        // The PagedResponse helper returns the "userGifts" node, and each "gift" entry under it is
        // appended to a list created in the same statement.
        JSONUtils.arrayToList(fromJson(jsonObject, "userGifts"), "gift", items = new ArrayList<Gift>(), new Gift());
    }
}
