/*
 * Holds one wish, filled from either JSON or an XML element: an id, a type from a fixed enum, an
 * optional owner and a validity date. Both parsers read the same fields, with each JSON key
 * carrying an "@" prefix where XML uses an attribute. Both map the numeric type through
 * Type.valueOf. The nested owner is parsed into a User only when its child object or element is
 * present.
 */
package com.talbevan.android.meetserver.models;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.talbevan.android.meetserver.Backend;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Wish implements JSONable, XMLable, Serializable {

    private long id;
    private Type type;
    private User owner;
    private Date validThru;

    @Override
    public void fromJson(JSONObject obj) {
        id = obj.optLong("@id");
        // optInt gives 0 for a missing key, and the constants use codes 1 to 5, so a missing or
        // unknown type leaves type null.
        type = Type.valueOf(obj.optInt("@type"));
        validThru = JSONUtils.fromJsonDate(obj, "@validThru", Backend.DATE_TIME_FORMATTER);
        JSONObject ownerJson = obj.optJSONObject("owner");
        // Without an owner object the field is left as it was: null on a new Wish, or the earlier
        // owner if this instance is filled again.
        if(ownerJson != null) {
            owner = new User();
            owner.fromJson(ownerJson);
        }
    }

    @Override
    public void fromXml(Element el) {
        id = XMLUtils.attributeLong(el, "id");
        type = Type.valueOf(XMLUtils.attributeInt(el, "type"));
        validThru = XMLUtils.attributeDate(el, "validThru", Backend.DATE_TIME_FORMATTER);
        Element ownerEl = XMLUtils.element(el, "owner");
        if(ownerEl != null) {
            owner = new User();
            owner.fromXml(ownerEl);
        }
    }

    public long getId() {
        return id;
    }

    public User getOwner() {
        return owner;
    }

    public Type getType() {
        return type;
    }

    public Date getValidThru() {
        return validThru;
    }

    public Wish() {}

    /**
     * Sets only type and validThru; id and owner keep their defaults of 0 and null.
     */
    public Wish(Type type, Date validThru) {
        this.type = type;
        this.validThru = validThru;
    }

    @Override
    public Wish create() {
        return new Wish();
    }

    public static enum Type {
        EAT(1),
        MUSIC(2),
        MOVIE(3),
        DRINK(4),
        WALK(5),
        ;

        private final int code;
        /**
         * The resource ids are mutable fields on enum constants, so one set call changes them for
         * every use of that constant; they read 0 until set.
         */
        @DrawableRes
        private int drawableResId;
        @StringRes
        private int stringResId;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public int getDrawableResId() {
            return drawableResId;
        }

        public void setDrawableResId(@DrawableRes int drawableResId) {
            this.drawableResId = drawableResId;
        }

        public int getStringResId() {
            return stringResId;
        }

        public void setStringResId(@StringRes int stringResId) {
            this.stringResId = stringResId;
        }

        /**
         * Linear search over the codes. It returns null for an unknown code, whereas the built-in
         * name-based valueOf(String) throws.
         */
        public static Type valueOf(int code) {
            for(Type type: values()) {
                if (type.getCode() == code) return type;
            }
            return null;
        }
    }
}
