/*
 * Reads per-message read receipts on top of the fields MoneyResponse parses: each "status" entry
 * under "checkStatusResponse" becomes a ReadStatus with the message id, a read flag and the time
 * it was read.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class CheckMessageReadResponse extends MoneyResponse {

	private List<ReadStatus> statuses;

	@Override
	public void fromJson(JSONObject jsonObject) {
		super.fromJson(jsonObject);
		JSONObject checkStatusResponse = jsonObject.optJSONObject("checkStatusResponse");
		// statuses is a new list on every call, so callers get an empty list rather than null when
		// no entries are read.
		statuses = new ArrayList<ReadStatus>();
		JSONUtils.arrayToList(checkStatusResponse, "status", statuses, new ReadStatus());

	}

	public List<ReadStatus> getStatuses() {
		return statuses;
	}

	public static class ReadStatus implements JSONable {
		private long messageId;
		private boolean read;
		private Date readDate;

		@Override
		public void fromJson(JSONObject object) {
			messageId = object.optLong("@messageId");
			read = object.optBoolean("@read");
			// Parsed with Backend.DATE_TIME_FORMATTER, the same formatter LoginResponse and
			// GuestsResponse use for their timestamps.
			readDate = JSONUtils.fromJsonDate(object, "@readDate", Backend.DATE_TIME_FORMATTER);
		}

		public long getMessageId() {
			return messageId;
		}

		public Date getReadDate() {
			return readDate;
		}

		public boolean isRead() {
			return read;
		}

		@Override
		public ReadStatus create() {
			return new ReadStatus();
		}

	}

}
