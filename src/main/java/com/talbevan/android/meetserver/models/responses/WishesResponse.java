/*
 * Parses a user's wishes from the "wish" array wrapped in a reply's "wishes" entry.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Wish;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishesResponse extends Response {
    private List<Wish> wishes;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // Created before the lookup, so getWishes returns an empty list, never null, after a parse
        // that finds no array.
        wishes = new ArrayList<Wish>();

        JSONArray array = JSONUtils.wrappedArray(jsonObject, "wishes", "wish");
        if (array != null) {
            JSONUtils.fillJSONableList(array, wishes, new Wish());
        }
    }

    public List<Wish> getWishes() {
        return wishes;
    }
}
