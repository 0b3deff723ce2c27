/*
 * Parses a flirt page from JSON into three parts: the paged user list under "users", optional
 * separators that mark positions in that list, and an optional rating block with its own top users
 * and first-place bid.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlirtsResponse extends PagedResponse<User> {

	/**
	 * Null when the reply carries no separators array.
	 */
	private List<Separator> separators;
	private int topFirstPlaceBid;
	private List<User> topUsers;

	@Override
	public void fromJson(JSONObject object) {
		JSONObject usersObject = fromJson(object, "users");
		items = new ArrayList<User>();
		JSONUtils.arrayToList(usersObject, "user", items, new User());
		JSONArray array = JSONUtils.wrappedArray(object, "separators", "separator");
		if (array != null) {
			separators = new ArrayList<Separator>();
			JSONUtils.fillJSONableList(array, separators, new Separator());
		}
		// topUsers is filled from the "user" entries of ratingList itself, kept apart from items.
		JSONObject ratingList = object.optJSONObject("ratingList");
		if (ratingList != null) {
			topFirstPlaceBid = ratingList.optInt("@firstPlacePoints");
			topUsers = new ArrayList<User>();
			JSONUtils.arrayToList(ratingList, "user", topUsers, new User());
		}
	}

	public List<Separator> getSeparators() {
		return separators;
	}

	public int getTopFirstPlaceBid() {
		return topFirstPlaceBid;
	}

	public List<User> getTopUsers() {
		return topUsers;
	}

	/**
	 * One label and the global index it belongs at; instances sort by that index.
	 */
	public static class Separator implements JSONable, Comparable<Separator> {
		private String text;
		private int globalIndex;

		@Override
		public void fromJson(JSONObject jsonObject) {
			text = jsonObject.optString("@text");
			globalIndex = jsonObject.optInt("@globalIndex");
		}

		public int getGlobalIndex() {
			return globalIndex;
		}

		public String getText() {
			return text;
		}

		@Override
		public int compareTo(Separator another) {
			// Orders by ascending globalIndex: comparing index 3 with index 7 gives -4, so 3 sorts
			// first.
			return globalIndex - another.globalIndex;
		}

		

		@Override
		public Separator create() {
			return new Separator();
		}
	}

}
