/*
 * Parses a page of chat messages plus two side values, each from its own top-level key: the unread
 * message count and an optional gift suggested for sending.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.PagedResponse;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Message;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatResponse extends PagedResponse<Message> {

	private int numUnreadMessages;

	/**
	 * Null unless the reply carries both "proposeSendGift" and a "gift" object within it; parsed
	 * with the same Gift reader that GiftsResponse uses for its list.
	 */
	private GiftsResponse.Gift proposeGift;

	@Override
	public void fromJson(JSONObject json) {
		JSONObject messages = fromJson(json, "messages");
		items = new ArrayList<Message>();
		JSONUtils.arrayToList(messages, "message", items, new Message());
		JSONObject unreadMessages = json.optJSONObject("unreadMessages");
		if (unreadMessages != null) {
			// optInt gives 0 when "@count" is missing; without an "unreadMessages" object the
			// field keeps its prior value.
			numUnreadMessages = unreadMessages.optInt("@count");
		}
		JSONObject propose = json.optJSONObject("proposeSendGift");
		if (propose != null) {
			JSONObject gift = propose.optJSONObject("gift");
			if (gift != null) {
				proposeGift = new GiftsResponse.Gift();
				proposeGift.fromJson(gift);
			}
		}
	}

	public int getNumUnreadMessages() {
		return numUnreadMessages;
	}

	public GiftsResponse.Gift getProposeGift() {
		return proposeGift;
	}
}
