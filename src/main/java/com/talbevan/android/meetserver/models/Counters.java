/*
 * Holds activity counts for notifications, guests, favourites, gifts, likers and two enc pairs,
 * each as a total and a new figure, plus a server timestamp, parsed from JSON or XML. Each
 * instance carries a sentinel, def, that stands for "not sent": parsing writes def for absent
 * counts. mergeTo then copies only the counts that differ from def into another instance, so a
 * partial update can be laid over a full set. compareTo orders instances by timestamp alone, so
 * sorting puts older ones first.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Counters implements JSONable, XMLable, Serializable, Comparable<Counters> {

    private int numNotifications;
    private int numNotificationsNew;
    private int numGuests;
    private int numGuestsNew;
    private int numFavoritesMe;
    private int numFavoritesMeNew;
    private int numGifts;
    private int numGiftsNew;
    private int numLikers;
    private int numLikersNew;
    private int numEncMatches;
    private int numEncMatchesNew;
    private int numEncLikes;
    private int numEncLikesNew;

    private long timestamp;

    /**
     * Sentinel for an absent count, fixed per instance; create() passes it on, so instances built
     * by a parser share the caller's sentinel.
     */
    private final int def;

    /**
     * Uses 0 as the sentinel, so mergeTo treats a count that is really 0 as absent and never
     * copies it.
     */
    public Counters() {
        this(0);
    }

    @Override
    public void fromJson(JSONObject json) {
        // The timestamp has no sentinel: a missing @ts becomes 0, which sorts before any real
        // timestamp in compareTo.
        timestamp = json.optLong("@ts");
        // With def = -1 and input {"@guests":3}, numGuests becomes 3 and every other count becomes
        // -1.
        numNotifications = json.optInt("@notifications", def);
        numNotificationsNew = json.optInt("@notificationsNew", def);
        numGuests = json.optInt("@guests", def);
        numGuestsNew = json.optInt("@guestsNew", def);
        numFavoritesMe = json.optInt("@favsMe", def);
        numFavoritesMeNew = json.optInt("@favsMeNew", def);
        numGifts = json.optInt("@presents", def);
        numGiftsNew = json.optInt("@presentsNew", def);
        numLikers = json.optInt("@likers", def);
        numLikersNew = json.optInt("@likersNew", def);
        numEncMatches = json.optInt("@encMatches", def);
        numEncMatchesNew = json.optInt("@encMatchesNew", def);
        numEncLikes = json.optInt("@encLikes", def);
        numEncLikesNew = json.optInt("@encLikesNew", def);
    }

    @Override
    public void fromXml(Element element) {
        timestamp = XMLUtils.attributeLong(element, "ts");
        numNotifications = XMLUtils.attributeInt(element, "notifications", def);
        numNotificationsNew = XMLUtils.attributeInt(element, "notificationsNew", def);
        numGuests = XMLUtils.attributeInt(element, "guests", def);
        numGuestsNew = XMLUtils.attributeInt(element, "guestsNew", def);
        numFavoritesMe = XMLUtils.attributeInt(element, "favsMe", def);
        numFavoritesMeNew = XMLUtils.attributeInt(element, "favsMeNew", def);
        numGifts = XMLUtils.attributeInt(element, "presents", def);
        numGiftsNew = XMLUtils.attributeInt(element, "presentsNew", def);
        numLikers = XMLUtils.attributeInt(element, "likers", def);
        numLikersNew = XMLUtils.attributeInt(element, "likersNew", def);
        numEncMatches = XMLUtils.attributeInt(element, "encMatches", def);
        numEncMatchesNew = XMLUtils.attributeInt(element, "encMatchesNew", def);
        numEncLikes = XMLUtils.attributeInt(element, "encLikes", def);
        numEncLikesNew = XMLUtils.attributeInt(element, "encLikesNew", def);
    }

    public int getNumEncLikes() {
        return numEncLikes;
    }

    public int getNumEncLikesNew() {
        return numEncLikesNew;
    }

    public int getNumEncMatches() {
        return numEncMatches;
    }

    public int getNumEncMatchesNew() {
        return numEncMatchesNew;
    }

    public int getNumFavoritesMe() {
        return numFavoritesMe;
    }

    public int getNumFavoritesMeNew() {
        return numFavoritesMeNew;
    }

    public int getNumGifts() {
        return numGifts;
    }

    public int getNumGiftsNew() {
        return numGiftsNew;
    }

    public int getNumGuests() {
        return numGuests;
    }

    public int getNumGuestsNew() {
        return numGuestsNew;
    }

    public int getNumLikers() {
        return numLikers;
    }

    public int getNumLikersNew() {
        return numLikersNew;
    }

    public int getNumNotifications() {
        return numNotifications;
    }

    public int getNumNotificationsNew() {
        return numNotificationsNew;
    }

    /**
     * @param counters
     * @return true - if changed;
     */
    public boolean mergeTo(Counters counters) {
        // Each count is compared with this instance's def, not the target's, and copied when it
        // differs; in the example above only numGuests = 3 is copied and true is returned. The
        // result is true whenever any count is copied, even if the target already held that value,
        // and the timestamp is never copied.
        boolean isUpdate = false;

        if (numNotifications != def) {
            isUpdate = true;
            counters.numNotifications = numNotifications;
        }
        if (numNotificationsNew != def) {
            isUpdate = true;
            counters.numNotificationsNew = numNotificationsNew;
        }
        if (numGuests != def) {
            isUpdate = true;
            counters.numGuests = numGuests;
        }
        if (numGuestsNew != def) {
            isUpdate = true;
            counters.numGuestsNew = numGuestsNew;
        }
        if (numFavoritesMe != def) {
            isUpdate = true;
            counters.numFavoritesMe = numFavoritesMe;
        }
        if (numFavoritesMeNew != def) {
            isUpdate = true;
            counters.numFavoritesMeNew = numFavoritesMeNew;
        }
        if (numGifts != def) {
            isUpdate = true;
            counters.numGifts = numGifts;
        }
        if (numGiftsNew != def) {
            isUpdate = true;
            counters.numGiftsNew = numGiftsNew;
        }
        if (numLikers != def) {
            isUpdate = true;
            counters.numLikers = numLikers;
        }
        if (numLikersNew != def) {
            isUpdate = true;
            counters.numLikersNew = numLikersNew;
        }
        if (numEncMatches != def) {
            isUpdate = true;
            counters.numEncMatches = numEncMatches;
        }
        if (numEncMatchesNew != def) {
            isUpdate = true;
            counters.numEncMatchesNew = numEncMatchesNew;
        }
        if (numEncLikes != def) {
            isUpdate = true;
            counters.numEncLikes = numEncLikes;
        }
        if (numEncLikesNew != def) {
            isUpdate = true;
            counters.numEncLikesNew = numEncLikesNew;
        }

        return isUpdate;
    }

    /**
     * Callers choose the sentinel; a negative one such as -1 lets mergeTo copy real zero counts.
     */
    public Counters(int def) {
        this.def = def;
    }

    @Override
    public int compareTo(Counters counters) {
        // Orders only by timestamp, so two instances with equal timestamps compare as 0 even when
        // their counts differ.
        return Long.compare(timestamp, counters.timestamp);
    }

    @Override
    public Counters create() {
        return new Counters(def);
    }
}
