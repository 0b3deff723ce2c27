/*
 * Builds a page of chat contacts from JSON: the inherited keyed fromJson yields the "contacts"
 * object, whose "contact" entries are read into a fresh User list.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatContactsResponse extends PagedResponse<User> {

	@Override
	public void fromJson(JSONObject json) {
		JSONObject contacts = fromJson(json, "contacts");
		// items is replaced by a new list on each call.
		items = new ArrayList<User>();
		JSONUtils.arrayToList(contacts, "contact", items, new User());
	}
}
