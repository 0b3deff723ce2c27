/*
 * Parses the users offered for voting from the "user" array wrapped in a reply's "voteList" entry,
 * after the base Response part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WantDateUsersResponse extends Response {
    private List<User> users;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONArray jsonArray = JSONUtils.wrappedArray(jsonObject, "voteList", "user");
        // The list is created only when the array is found, so getUsers returns null otherwise; a
        // found but empty array gives an empty list.
        if (jsonArray != null) {
            users = new ArrayList<User>();
            JSONUtils.fillJSONableList(jsonArray, users, new User());
        }
    }

    public List<User> getUsers() {
        return users;
    }
}
