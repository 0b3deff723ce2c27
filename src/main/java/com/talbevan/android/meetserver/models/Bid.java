package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * One of the user's look-at-me bids: the points bid and when the bid expires (null: no date).
 */
public class Bid implements XMLable {

    private int points;
    private Date expireDate;

    @Override
    public Bid create() {
        return new Bid();
    }

    @Override
    public void fromXml(Element element) {
        points = XMLUtils.attributeInt(element, "points");
        expireDate = XMLUtils.attributeDate(element, "expireDate", Backend.DATE_TIME_FORMATTER);
    }

    public int getPoints() {
        return points;
    }

    public Date getExpireDate() {
        return expireDate;
    }
}
