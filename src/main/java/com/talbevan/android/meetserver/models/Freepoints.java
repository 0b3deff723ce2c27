/*
 * Describes two ways of earning points, inviting friends by SMS and installing apps, parsed from
 * JSON or XML in which each is an optional child section. The fields of a missing section keep
 * their earlier values, which are 0 and null on a fresh instance. The is...Visible checks are
 * worked out from the parsed values, and isVisible is true when either offer would be shown.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Freepoints implements JSONable, XMLable, Serializable {

    private int inviteFriendsCount;
    private String inviteFriendsSmsText;
    private int inviteFreindsPointsPerInvite;
    private int downloadAppPoints;

    @Override
    public void fromJson(JSONObject json) {
        JSONObject inviteFriends = json.optJSONObject("inviteFriends");
        // optJSONObject returns null for a missing or non-object value, so an absent section is
        // skipped instead of throwing.
        if (inviteFriends != null) {
            inviteFriendsCount = inviteFriends.optInt("@defaultContactsCount");
            // A missing @smsText gives an empty string, which isInviteFriendsVisible treats the
            // same as null.
            inviteFriendsSmsText = inviteFriends.optString("@smsText");
            inviteFreindsPointsPerInvite = inviteFriends.optInt("@pointsPerInvite");
        }

        JSONObject downloadApps = json.optJSONObject("downloadApps");
        if (downloadApps != null) {
            downloadAppPoints = downloadApps.optInt("@pointsPerInstall");
        }
    }

    @Override
    public void fromXml(Element xml) {
        Element inviteFriends = XMLUtils.element(xml, "inviteFriends");
        if (inviteFriends != null) {
            inviteFriendsCount = XMLUtils.attributeInt(inviteFriends, "defaultContactsCount");
            inviteFriendsSmsText = inviteFriends.getAttribute("smsText");
            inviteFreindsPointsPerInvite = XMLUtils.attributeInt(inviteFriends, "pointsPerInvite");
        }

        Element downloadApps = XMLUtils.element(xml, "downloadApps");
        if (downloadApps != null) {
            downloadAppPoints = XMLUtils.attributeInt(downloadApps, "pointsPerInstall");
        }
    }

    public int getDownloadAppPoints() {
        return downloadAppPoints;
    }

    public int getInviteFreindsPointsPerInvite() {
        return inviteFreindsPointsPerInvite;
    }

    public int getInviteFriendsCount() {
        return inviteFriendsCount;
    }

    public String getInviteFriendsSmsText() {
        return inviteFriendsSmsText;
    }

    public boolean isDownloadAppsVisible() {
        // The download offer shows only for a positive reward; the 0 from a missing key hides it.
        return downloadAppPoints > 0;
    }

    public boolean isInviteFriendsVisible() {
        return inviteFriendsSmsText != null && inviteFriendsSmsText.length() > 0;
    }

    public boolean isVisible() {
        return isInviteFriendsVisible() || isDownloadAppsVisible();
    }

    @Override
    public Freepoints create() {
        return new Freepoints();
    }
}
