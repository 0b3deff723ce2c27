/*
 * Holds one priced service read from JSON, with its cost in points, a duration and its units, and
 * a sort key. Prices order themselves by that key.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONable;

import java.io.Serializable;

import org.json.JSONObject;

public class Price implements JSONable, Serializable, Comparable<Price> {
    private long id;
    private String serviceName;
    private String unitsType;
    private int duration;
    private int costInPoints;
    private int sortKey;
    private String productId;

    public Price() {
    }

    public int getCostInPoints() {
        return costInPoints;
    }

    public int getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getSortKey() {
        return sortKey;
    }

    public String getUnitsType() {
        return unitsType;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        id = jsonObject.optLong("@id");
        serviceName = jsonObject.optString("@serviceName");
        // Units come from "@durationUnits" and the product id from "@directProductId", not from
        // keys matching the field names.
        unitsType = jsonObject.optString("@durationUnits");
        duration = jsonObject.optInt("@duration");
        costInPoints = jsonObject.optInt("@costInPoints");
        sortKey = jsonObject.optInt("@sortKey");
        productId = jsonObject.optString("@directProductId");
    }

    @Override
    public int compareTo(Price another) {
        // Ascending by sortKey: keys 3 and 5 give -2, so the price with key 3 sorts first. Equal
        // keys give 0.
        return sortKey - another.sortKey;
    }

    @Override
    public Price create() {
        return new Price();
    }
}
