/*
 * A photo record filled from the server's JSON or XML and carried between screens either
 * serialized or parceled. The JSON keys carry "@" and otherwise match the XML attribute names.
 * Both parsers leave id and counts 0, urls empty and the flag false when a value is missing.
 */
package com.talbevan.android.meetserver.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A photo: its id, the small and large urls, the number of comments and whether it still waits
 * for moderation. Screens pass it both as a Serializable and as a Parcelable.
 */
public class Image implements JSONable, XMLable, Serializable, Parcelable {

    /**
     * Changing this makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String smallUrl;
    private String largeUrl;
    private int numComments;
    private boolean notModerated;

    public Image() {
    }

    /**
     * Used as a prototype by the list fillers, which call it once per item.
     */
    @Override
    public Image create() {
        return new Image();
    }

    @Override
    public void fromJson(JSONObject json) {
        id = json.optLong("@id");
        smallUrl = json.optString("@smallUrl");
        largeUrl = json.optString("@largeUrl");
        numComments = json.optInt("@numComments");
        notModerated = json.optBoolean("@notModerated");
    }

    @Override
    public void fromXml(Element element) {
        id = XMLUtils.attributeLong(element, "id");
        smallUrl = element.getAttribute("smallUrl");
        largeUrl = element.getAttribute("largeUrl");
        numComments = XMLUtils.attributeInt(element, "numComments");
        notModerated = XMLUtils.attributeBoolean(element, "notModerated");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }

    public int getNumComments() {
        return numComments;
    }

    public boolean isNotModerated() {
        return notModerated;
    }

    /**
     * No file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads these fields in this same order; a change to one must be made to
        // the other.
        out.writeLong(id);
        out.writeString(smallUrl);
        out.writeString(largeUrl);
        out.writeInt(numComments);
        // Written as 1 or 0 and read back as true for any non-zero value.
        out.writeInt(notModerated ? 1 : 0);
    }

    /**
     * Lets Android rebuild an Image from a parcel; newArray serves arrays of them.
     */
    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            Image image = new Image();
            image.id = in.readLong();
            image.smallUrl = in.readString();
            image.largeUrl = in.readString();
            image.numComments = in.readInt();
            image.notModerated = in.readInt() != 0;
            return image;
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
