/*
 * Parses a page of profile visitors: each "guest" entry under "guests" becomes a Guest holding the
 * visiting user, when the visit happened and a count.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class GuestsResponse extends PagedResponse<GuestsResponse.Guest> {

	@Override
	public void fromJson(JSONObject object) {
		JSONObject json = fromJson(object, "guests");
		items = new ArrayList<Guest>();
		JSONUtils.arrayToList(json, "guest", items, new Guest());
	}

	/**
	 * Unlike the other nested readers here, its JSON keys carry no "@" prefix.
	 */
	public static class Guest implements JSONable {
		private User user;
		private Date date;
		private int count;
		/**
		 * Never read from JSON; stays false until setNewMark is called.
		 */
		private boolean newMark;

		@Override
		public void fromJson(JSONObject json) {
			// user is created before filling, so it is non-null after parsing even when the "user"
			// key is missing.
			user = new User();
			JSONUtils.fillJSONable(json, "user", user);
			date = JSONUtils.fromJsonDate(json, "date", Backend.DATE_TIME_FORMATTER);
			// optInt gives 0 when "count" is absent.
			count = json.optInt("count");
		}

		public int getCount() {
			return count;
		}

		public Date getDate() {
			return date;
		}

		public User getUser() {
			return user;
		}

		public boolean isNewMark() {
			return newMark;
		}

		public void setNewMark(boolean newMark) {
			this.newMark = newMark;
		}

		

		@Override
		public Guest create() {
			return new Guest();
		}
	}
}
