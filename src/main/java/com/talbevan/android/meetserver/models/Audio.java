/*
 * Holds one audio clip's id, URL, length in seconds and size in bytes. It is filled either from a
 * JSON object whose keys carry an "@" prefix or from an XML element whose attributes use the same
 * names without the prefix. The getters return what the last parse stored, and create() hands out
 * a fresh empty instance.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Audio implements JSONable, XMLable, Serializable {

    private long id;
    private String url;
    private int durationSec;
    private int sizeBytes;

    @Override
    public void fromJson(JSONObject json) {
        // org.json's opt getters fall back to 0 for a missing numeric key and to an empty string
        // for a missing url, so an absent field never throws.
        this.id = json.optLong("@id");
        this.url = json.optString("@url");
        this.durationSec = json.optInt("@durationSec");
        this.sizeBytes = json.optInt("@sizeBytes");
    }

    @Override
    public void fromXml(Element xml) {
        this.id = XMLUtils.attributeLong(xml, "id");
        this.url = xml.getAttribute("url");
        this.durationSec = XMLUtils.attributeInt(xml, "durationSec");
        this.sizeBytes = XMLUtils.attributeInt(xml, "sizeBytes");
    }

    public int getDuration() {
        return durationSec;
    }

    public long getId() {
        return id;
    }

    public int getSize() {
        return sizeBytes;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public Audio create() {
        return new Audio();
    }
}
