/*
 * Holds one match entry for an encounter match. It reads dates, a gender code, a match id and an
 * optional nested user from JSON ("@"-prefixed keys) or from XML (attributes and a "user" child
 * element). LongPollEvent passes its whole event payload into this class.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.Gender;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class MatchUser implements XMLable,JSONable {

	private User user;
	
	private Gender gender;
	
	private int matchId;
	
	private Date openDate;
	
	private Date date;
	
	@Override
	public void fromJson(JSONObject json) {
		date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
		// The integer code is turned into a Gender by Gender.fromCode, which is not shown here.
		gender = Gender.fromCode(json.optInt("@gender"));
		openDate = JSONUtils.fromJsonDate(json, "@openDate", Backend.DATE_TIME_FORMATTER);
		matchId = json.optInt("@matchId");
		JSONObject userJson = json.optJSONObject("user");
		if (userJson!=null) {
			user = new User();
			user.fromJson(userJson);
		}
	}

	@Override
	public void fromXml(Element element) {
		date = XMLUtils.attributeDate(element, "date", Backend.DATE_TIME_FORMATTER);
		gender = Gender.fromCode(XMLUtils.attributeInt(element, "gender"));
		openDate = XMLUtils.attributeDate(element, "openDate", Backend.DATE_TIME_FORMATTER);
		matchId = XMLUtils.attributeInt(element, "matchId");
		Element userElement = XMLUtils.element(element, "user");
		if (userElement!=null) {
			user = new User();
			user.fromXml(userElement);
		}
	}

	@Override
	public MatchUser create() {
		return new MatchUser();
	}

	public User getUser() {
		return user;
	}

	public Gender getGender() {
		return gender;
	}

	public int getMatchId() {
		return matchId;
	}

	public Date getOpenDate() {
		return openDate;
	}

	public Date getDate() {
		return date;
	}
}
