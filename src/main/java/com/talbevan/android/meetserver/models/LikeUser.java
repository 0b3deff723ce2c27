/*
 * Records one like as the liking user plus its date, parsed from JSON or XML; each parse method
 * reads the date first and then the optional user child.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class LikeUser implements XMLable, JSONable {

    private User user;
    private Date date;

    @Override
    public void fromJson(JSONObject json) {
        date = JSONUtils.fromJsonDate(json, "@date", Backend.DATE_TIME_FORMATTER);
        // A User is created only when the user child exists, so getUser() returns null for a fresh
        // instance parsed without one, and callers must check for it.
        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            user = new User();
            user.fromJson(userJson);
        }
    }

    @Override
    public void fromXml(Element xml) {
        date = XMLUtils.attributeDate(xml, "date", Backend.DATE_TIME_FORMATTER);
        Element userXml = XMLUtils.element(xml, "user");
        if (userXml != null) {
            user = new User();
            user.fromXml(userXml);
        }
    }

    public Date getDate() {
        return date;
    }

    public User getUser() {
        return user;
    }

    @Override
    public LikeUser create() {
        return new LikeUser();
    }
}
