/*
 * Reads the caller's location from a "userLocation" object, taking the "@name" of its country,
 * region and city children after the base Response part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;

import org.json.JSONObject;

public class UserLocationResponse extends Response {
    private String city;
    private String state;
    private String country;

    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        JSONObject locationObject = jsonObject.optJSONObject("userLocation");
        // Each part is read only when its own child object exists, so any field can stay null
        // while the others are set. For example, a reply with only a country leaves state and city
        // null.
        if (locationObject != null) {
            JSONObject countryObject = locationObject.optJSONObject("country");
            if (countryObject != null) {
                country = countryObject.optString("@name");
            }
            JSONObject stateObject = locationObject.optJSONObject("region");
            if (stateObject != null) {
                state = stateObject.optString("@name");
            }
            JSONObject cityObject = locationObject.optJSONObject("city");
            if (cityObject != null) {
                city = cityObject.optString("@name");
            }
        }
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    /**
     * Joins city and country with a comma. A part that was never parsed is null, and string
     * concatenation renders it as "null", e.g. "null, France".
     */
    public String shortDescr() {
        return city + ", " + country;
    }
}
