/*
 * Holds one comment on a photo, either built locally from a user and text or filled from a JSON
 * object. In the JSON form the id and time come from "@"-prefixed keys and the author comes from a
 * nested "user" object.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;

import java.util.Date;

import org.json.JSONObject;

public class PhotoComment implements JSONable {
    private long id;
    private Date time;
    private User user;
    private String text;

    public PhotoComment() {
    }

    public PhotoComment(User user, String text) {
        this.user = user;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Date getTime() {
        return time;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        id = jsonObject.optLong("@id");
        time = JSONUtils.fromJsonDate(jsonObject, "@time", Backend.DATE_TIME_FORMATTER);
        // A fresh User always replaces any author passed to the constructor or to setUser, and is
        // then filled from the "user" key.
        user = new User();
        JSONUtils.fillJSONable(jsonObject, "user", user);
        text = jsonObject.optString("text");
    }

    @Override
    public PhotoComment create() {
        return new PhotoComment();
    }
}
