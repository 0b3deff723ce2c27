/*
 * A pushed banner parsed from JSON, whose keys carry "@", or from XML attributes. contact stays
 * null unless a user child is present, and a missing message or href reads as an empty string.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A banner the server pushes through the long poll: a message, the href it opens and the user it
 * is about, if any.
 */
public class PopupNotificationMessage implements JSONable, XMLable, Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private String href;
    /**
     * Null when the banner is about no user.
     */
    private User contact;

    @Override
    public PopupNotificationMessage create() {
        return new PopupNotificationMessage();
    }

    @Override
    public void fromJson(JSONObject json) {
        message = json.optString("@message");
        href = json.optString("@href");
        // Tested before creating the User, so a banner about no one keeps contact null.
        if (json.optJSONObject("user") != null) {
            contact = new User();
            JSONUtils.fillJSONable(json, "user", contact);
        }
    }

    @Override
    public void fromXml(Element element) {
        message = element.getAttribute("message");
        href = element.getAttribute("href");
        // Only a direct user child counts, since XMLUtils.element looks no deeper.
        if (XMLUtils.element(element, "user") != null) {
            contact = new User();
            XMLUtils.fillXMLable(element, "user", contact);
        }
    }

    public String getMessage() {
        return message;
    }

    public String getHref() {
        return href;
    }

    public User getContact() {
        return contact;
    }
}
