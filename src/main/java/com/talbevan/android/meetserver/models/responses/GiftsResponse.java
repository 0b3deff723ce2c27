/*
 * Reads a page of purchasable gifts from JSON and lets each one be turned into the gift model
 * given to a user: the keyed fromJson yields the "gifts" object, whose "gift" entries become Gift
 * items.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.models.Image;
import com.talbevan.android.meetserver.models.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class GiftsResponse extends PagedResponse<GiftsResponse.Gift> {

	@Override
	public void fromJson(JSONObject jsonObject) {
		JSONObject gifts = fromJson(jsonObject, "gifts");
		items = new ArrayList<Gift>();
		JSONUtils.arrayToList(gifts, "gift", items, new Gift());
	}

	/**
	 * Catalogue entry with a price in points, an id and two image URLs, all read from attributes
	 * prefixed with "@".
	 */
	public static class Gift implements JSONable {
		private int costInPoints;
		private long id;
		private String largeUrl, smallUrl;

		@Override
		public void fromJson(JSONObject object) {
			costInPoints = object.optInt("@costInPoints");
			id = object.optLong("@id");
			smallUrl = object.optString("@smallUrl");
			// optString yields an empty string, not null, when a URL attribute is missing.
			largeUrl = object.optString("@largeUrl");
		}

		public int getCostInPoints() {
			return costInPoints;
		}

		public long getId() {
			return id;
		}

		public String getLargeUrl() {
			return largeUrl;
		}

		public String getSmallUrl() {
			return smallUrl;
		}

		/**
		 * Builds a models Gift for the given sender whose Image reuses this gift's id and both
		 * URLs; costInPoints is not copied into the result.
		 */
		public com.talbevan.android.meetserver.models.Gift toGift(User sender) {
			com.talbevan.android.meetserver.models.Gift gift = new com.talbevan.android.meetserver.models.Gift();
			gift.setUser(sender);
			Image image = new Image();
			image.setId(id);
			image.setLargeUrl(largeUrl);
			image.setSmallUrl(smallUrl);
			gift.setImage(image);
			return gift;
		}

		

		@Override
		public Gift create() {
			return new Gift();
		}
	}
}
