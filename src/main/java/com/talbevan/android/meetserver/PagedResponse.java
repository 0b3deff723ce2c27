package com.talbevan.android.meetserver;

import com.talbevan.android.meetserver.xml.XMLUtils;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A page of a server-side list. The list wrapper carries the page's size ("@count") and the
 * size of the whole list ("@totalCount"); subclasses read the items from the wrapper.
 */
public class PagedResponse<T> extends Response {

    protected List<T> items;
    private int count;
    private int totalCount;

    /**
     * Parses the envelope and the paging attributes, and returns the list wrapper or null.
     */
    protected JSONObject fromJson(JSONObject json, String key) {
        super.fromJson(json);
        JSONObject wrapper = json.optJSONObject(key);
        if (wrapper != null) {
            count = wrapper.optInt("@count");
            totalCount = wrapper.optInt("@totalCount");
        }
        return wrapper;
    }

    protected Element fromXml(Element root, String tag) {
        super.fromXml(root);
        Element wrapper = XMLUtils.element(root, tag);
        if (wrapper != null) {
            count = XMLUtils.attributeInt(wrapper, "count");
            totalCount = XMLUtils.attributeInt(wrapper, "totalCount");
        }
        return wrapper;
    }

    public List<T> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
