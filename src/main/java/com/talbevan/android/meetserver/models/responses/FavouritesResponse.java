/*
 * Builds a page of favourite users from JSON: the inherited keyed fromJson yields the "favourites"
 * object, and its "user" entries fill a User list.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class FavouritesResponse extends PagedResponse<User> {

	@Override
	public void fromJson(JSONObject json) {
		JSONObject object = fromJson(json, "favourites");
		// items is replaced by a new list on each call.
		items = new ArrayList<User>();
		JSONUtils.arrayToList(object, "user", items, new User());
	}
}
