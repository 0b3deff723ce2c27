/*
 * Reads a rating page from JSON: the "ratingList" object returned by the inherited keyed fromJson
 * supplies the first-place points, the caller's summed bids and the ranked users.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class LookAtMeResponse extends PagedResponse<User> {

	private int firstPlacePoints;
	private int myBidsSum;

	@Override
	public void fromJson(JSONObject object) {
		// items is set before the null check, so a reply without "ratingList" leaves an empty list
		// and both totals unchanged.
		items = new ArrayList<User>();
		JSONObject ratingList = fromJson(object, "ratingList");
		if (ratingList == null) {
			return;
		}
		firstPlacePoints = ratingList.optInt("@firstPlacePoints");
		myBidsSum = ratingList.optInt("@myBidsSum");
		JSONUtils.arrayToList(ratingList, "user", items, new User());
	}

	public int getFirstPlacePoints() {
		return firstPlacePoints;
	}

	public int getMyBidsSum() {
		return myBidsSum;
	}

}
