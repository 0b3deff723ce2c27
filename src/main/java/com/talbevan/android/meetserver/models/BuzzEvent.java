/*
 * Reads one event from an XML element whose tag name is the event's kind. Every kind keeps the
 * common fields: user, distance, date and link. Three kinds also keep their own payload. fromXml
 * must run before any getter, and the is...Event checks compare the stored tag name with the five
 * tag constants, the same checks fromXml uses to choose which payload to read.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class BuzzEvent implements XMLable {

    private User user;
    private long distance;
    private Date date;
    private String type;
    private String status;
    private List<Gift> gifts;
    private List<Image> photos;
    private String href;

    private static final String LOOK_AT_ME_LEADER = "buzzLookAtMeLeader";
    private static final String SENT_GIFT = "buzzSentGift";
    private static final String ADD_PHOTO = "buzzAddPhoto";
    private static final String CHANGE_STATUS = "buzzChangeStatus";
    private static final String REGISTRATION = "buzzReg";

    @Override
    public void fromXml(Element xml) {
        // The tag name, such as buzzSentGift, is the event kind; it is stored first because the
        // is...Event tests below read it.
        this.type = xml.getNodeName();
        this.distance = XMLUtils.attributeLong(xml, "distance");
        this.date = XMLUtils.attributeDate(xml, "date", Backend.DATE_TIME_FORMATTER);

        // A new User is always assigned, so getUser() is non-null after fromXml even when there is
        // no user child.
        user = new User();
        XMLUtils.fillXMLable(xml, "user", user);

        this.href = XMLUtils.elementString(xml, "gotoLink");
        // groupSize only sets the list's starting capacity; the list's real length comes from the
        // matching child elements.
        int groupSize = XMLUtils.attributeInt(xml, "groupSize");

        // Only one payload is read, so gifts, photos and status stay unset (null on a fresh
        // instance) for every other kind.
        if (isAddPhotoEvent()) {
            photos = new ArrayList<>(groupSize);
            XMLUtils.fillXMLableList(xml, "photo", photos, new Image());
        } else if (isSentGiftEvent()) {
            gifts = new ArrayList<>(groupSize);
            XMLUtils.fillXMLableList(xml, "gift", gifts, new Gift());
        } else if (isChangeStatusEvent()) {
            status = xml.getAttribute("status");
        }
    }

    public Date getDate() {
        return date;
    }

    public long getDistance() {
        return distance;
    }

    public List<Gift> getGifts() {
        return gifts;
    }

    public String getHref() {
        return href;
    }

    public List<Image> getPhotos() {
        return photos;
    }

    public String getStatus() {
        return status;
    }

    public User getUser() {
        return user;
    }

    public boolean isAddPhotoEvent() {
        return ADD_PHOTO.equals(type);
    }

    public boolean isChangeStatusEvent() {
        return CHANGE_STATUS.equals(type);
    }

    public boolean isLookAtMeLeaderEvent() {
        return LOOK_AT_ME_LEADER.equals(type);
    }

    public boolean isRegistrationEvent() {
        return REGISTRATION.equals(type);
    }

    public boolean isSentGiftEvent() {
        return SENT_GIFT.equals(type);
    }

    @Override
    public BuzzEvent create() {
        return new BuzzEvent();
    }
}
