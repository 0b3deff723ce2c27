/*
 * Holds the id, URLs, duration and size of one video, filled from either a JSON object or an XML
 * element. The two parsers set the same five fields, with each JSON key written as "@" plus the
 * XML attribute name. create returns a fresh empty instance.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONable;
import com.talbevan.android.meetserver.xml.XMLUtils;
import com.talbevan.android.meetserver.xml.XMLable;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Video implements JSONable, XMLable, Serializable {

    private long id;
    private String url;
    private String previewUrl;
    private int durationSec;
    private int sizeBytes;

    @Override
    public void fromJson(JSONObject obj) {
        // The opt getters never throw: a missing key leaves 0 in the number fields and an empty
        // string in the URL fields.
        id = obj.optLong("@id");
        url = obj.optString("@url");
        previewUrl = obj.optString("@previewUrl");
        durationSec = obj.optInt("@durationSec");
        sizeBytes = obj.optInt("@sizeBytes");
    }

    @Override
    public void fromXml(Element el) {
        id = XMLUtils.attributeLong(el, "id");
        // DOM getAttribute returns an empty string, not null, for a missing attribute.
        url = el.getAttribute("url");
        previewUrl = el.getAttribute("previewUrl");
        durationSec = XMLUtils.attributeInt(el, "durationSec");
        sizeBytes = XMLUtils.attributeInt(el, "sizeBytes");
    }

    public int getDurationSec() {
        return durationSec;
    }

    public long getId() {
        return id;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public int getSizeBytes() {
        return sizeBytes;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public Video create() {
        return new Video();
    }
}
