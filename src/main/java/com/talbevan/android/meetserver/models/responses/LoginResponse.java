/*
 * Parses the login reply into the session plus the state the client needs at start: the user,
 * balance, unread counts, server time, free points, config, search location, counters, wish and
 * nearby-wish count. Each value is read from its own top-level key after the base Response has
 * parsed its share. user, freepoints, config and counters are created on every call, while
 * searchLocation and wish stay null and the numeric fields keep their prior value (0 on a new
 * instance) when their keys are absent.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Config;
import com.talbevan.android.meetserver.models.Counters;
import com.talbevan.android.meetserver.models.Freepoints;
import com.talbevan.android.meetserver.models.SearchLocation;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.models.Wish;

import java.util.Date;

import org.json.JSONObject;

public class LoginResponse extends Response {

	private User user;
	private String sessionId;
	private int points;
	private int numUnreadMessages;
	private int numUnreadBuzzEvents;
	private int numWishesAround;
	private Date serverTime;
	private Freepoints freepoints;
	private Config config;
	private SearchLocation searchLocation;
	private Counters counters;
	private Wish wish;
	private boolean balanceAvailable;
	private long sessionDuration;

	@Override
	public void fromJson(JSONObject object) {
		super.fromJson(object);
		JSONObject session = object.optJSONObject("session");
		if (session != null) {
			sessionId = session.optString("@id");
			sessionDuration = session.optLong("@durationMillis");
		}

		// The User is created before fillJSONable, so getUser() is non-null after fromJson even
		// when "user" is missing.
		user = new User();
		JSONUtils.fillJSONable(object, "user", user);
		JSONObject balanceObject = object.optJSONObject("balance");
		if (balanceObject != null) {
			// Inverts "@unavailable": true there gives false here, and a balance object without
			// that attribute gives true since optBoolean defaults to false; with no balance object
			// at all the flag stays false.
			balanceAvailable = !balanceObject.optBoolean("@unavailable");
			points = balanceObject.optInt("@points");
		}
		JSONObject messages = object.optJSONObject("unreadMessages");
		if (messages != null) {
			numUnreadMessages = messages.optInt("@count");
		}
		JSONObject flirtBuzz = object.optJSONObject("unreadFlirtBuzz");
		if (flirtBuzz != null) {
			numUnreadBuzzEvents = flirtBuzz.optInt("@count");
		}
		JSONObject serverTimeObject = object.optJSONObject("serverTime");
		if (serverTimeObject != null) {
			// Only set when "serverTime" is present; otherwise serverTime is null.
			serverTime = JSONUtils.fromJsonDate(serverTimeObject, "@time", Backend.DATE_TIME_FORMATTER);
		}
		freepoints = new Freepoints();
		// Freepoints is handed the top-level object rather than a nested one.
		freepoints.fromJson(object);

		config = new Config();
		// Like user, config and counters are non-null after fromJson whether or not their keys
		// exist.
		JSONUtils.fillJSONable(object, "config", config);

        JSONObject searchLocationObject = object.optJSONObject("searchLocation");
        // Unlike config, searchLocation is only created when its object is present.
        if (searchLocationObject != null) {
            searchLocation = new SearchLocation();
            searchLocation.fromJson(searchLocationObject);
        }

		counters = new Counters();
		JSONUtils.fillJSONable(object, "counters", counters);
		JSONObject wishObject = object.optJSONObject("wish");
		if (wishObject != null) {
			wish = new Wish();
			wish.fromJson(wishObject);
		}
		JSONObject numWishesAroundObject = object.optJSONObject("numWishesAround");
		if (numWishesAroundObject != null) {
			numWishesAround = numWishesAroundObject.optInt("@count");
		}
	}

	public Config getConfig() {
		return config;
	}

	public Counters getCounters() {
		return counters;
	}

	public Freepoints getFreepoints() {
		return freepoints;
	}

	public int getNumUnreadBuzzEvents() {
		return numUnreadBuzzEvents;
	}

	public int getNumUnreadMessages() {
		return numUnreadMessages;
	}

	public int getNumWishesAround() {
		return numWishesAround;
	}

	public int getPoints() {
		return points;
	}

	public SearchLocation getSearchLocation() {
        return searchLocation;
    }

    public Date getServerTime() {
		return serverTime;
	}

	public long getSessionDuration() {
		return sessionDuration;
	}

	public String getSessionId() {
		return sessionId;
	}

	public User getUser() {
		return user;
	}

	public Wish getWish() {
		return wish;
	}

	public boolean isBalanceAvailable() {
		return balanceAvailable;
	}
}
