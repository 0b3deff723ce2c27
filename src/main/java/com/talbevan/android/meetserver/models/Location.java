/*
 * Holds an id and display name for a place read from JSON; toString returns the name, so the
 * object can be shown directly as text.
 */
package com.talbevan.android.meetserver.models;

import com.talbevan.android.meetserver.json.JSONable;

import java.io.Serializable;

import org.json.JSONObject;

public class Location implements JSONable, Serializable {

    /**
     * Marks a placeholder made by emptyLocation, whose name is the caller's text instead of a
     * server entry.
     */
    public static final long EMPTY_ID = -1;

    private long id;
    private String name;

    public Location() {}

    public static Location emptyLocation(String value) {
        Location location = new Location();
        location.id = EMPTY_ID;
        location.name = value;
        return location;
    }

    @Override
    public void fromJson(JSONObject json) {
        // A missing @id gives 0, not EMPTY_ID, so only emptyLocation produces -1.
        id = json.optLong("@id");
        name = json.optString("@name");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public Location(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Location create() {
        return new Location();
    }
}
