/*
 * Reads a page of users from the "user" entries of the "likers" object that the inherited keyed
 * fromJson returns, replacing items with a fresh list.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class LikersResponse extends PagedResponse<User> {

	@Override
	public void fromJson(JSONObject json) {
		JSONObject likers = fromJson(json, "likers");
		items = new ArrayList<User>();
		JSONUtils.arrayToList(likers, "user", items, new User());

	}
}
