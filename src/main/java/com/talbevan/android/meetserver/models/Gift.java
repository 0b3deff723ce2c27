/*
 * Pairs the sending user and the gift image with the time the gift was sent, parsed from JSON or
 * XML. The URL and name getters pass through to the nested Image and User, and return null when
 * that object is unset.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Gift implements JSONable, XMLable, Serializable {

    private User user;
    private Image image;
    private Date sendTime;

    @Override
    public void fromJson(JSONObject json) {
        // A new User and Image are assigned before filling, so both are non-null after parsing
        // even if the child is absent; the null checks in the getters only matter before parsing
        // or after a setter is given null.
        user = new User();
        JSONUtils.fillJSONable(json, "user", user);
        image = new Image();
        JSONUtils.fillJSONable(json, "image", image);
        sendTime = JSONUtils.fromJsonDate(json, "@sendDate", Backend.DATE_TIME_FORMATTER);
    }

    @Override
    public void fromXml(Element xml) {
        user = new User();
        XMLUtils.fillXMLable(xml, "user", user);
        image = new Image();
        XMLUtils.fillXMLable(xml, "image", image);
        sendTime = XMLUtils.attributeDate(xml, "sendDate", Backend.DATE_TIME_FORMATTER);
    }

    public String getLargeUrl() {
        return image != null ? image.getLargeUrl() : null;
    }

    public String getPresenterName() {

        return user != null ? user.getName() : null;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public String getSmallUrl() {
        return image != null ? image.getSmallUrl() : null;
    }

    public User getUser() {
        return user;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public Gift create() {
        return new Gift();
    }
}
