/*
 * Parses a user profile into a User object from the "user" entry of a JSON or XML reply, after the
 * base Response part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.User;
import com.talbevan.android.meetserver.xml.XMLUtils;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class UserProfileResponse extends Response {
    private User user;

    public UserProfileResponse() {
        // The default constructor creates the target User up front, so both parse paths always
        // have an object to fill.
        user = new User();
    }

    public UserProfileResponse(User user) {
        // A caller-supplied user is filled in place by either parse path.
        this.user = user;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONUtils.fillJSONable(jsonObject, "user", user);
    }

    @Override
    public void fromXml(Element node) {
        super.fromXml(node);
        XMLUtils.fillXMLable(node, "user", user);
    }

    public User getUser() {
        return user;
    }
}
