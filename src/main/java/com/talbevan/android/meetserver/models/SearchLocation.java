/*
 * Describes a place used for searching, as country, state and city ids and names. It is either
 * built directly or filled from JSON, where the state is called a region. toString gives the
 * display label, preferring the short state name when one is present.
 */
package com.talbevan.android.meetserver.models;

import android.text.TextUtils;

import com.talbevan.android.meetserver.json.JSONable;

import java.io.Serializable;

import org.json.JSONObject;

public class SearchLocation implements JSONable, Serializable {
    private long countryId;
    private String countryName;
    private long stateId;
    private String stateName;
    private String stateShortName;
    private long cityId;
    private String cityName;
    private String version;

    public SearchLocation() {
    }

    /**
     * Leaves stateShortName and version null, so toString uses the long form.
     */
    public SearchLocation(long countryId, String countryName, long stateId,
                          String stateName, long cityId, String cityName) {
        this.countryId = countryId;
        this.countryName = countryName;
        this.stateId = stateId;
        this.stateName = stateName;
        this.cityId = cityId;
        this.cityName = cityName;
    }

    public long getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public long getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public long getStateId() {
        return stateId;
    }

    public String getStateName() {
        return stateName;
    }

    public String getStateShortName() {
        return stateShortName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String toString() {
        // TextUtils.isEmpty treats null and "" alike. With short name "CA" the result is
        // "Springfield, CA"; without it the result is "Springfield, Illinois, United States".
        if (!TextUtils.isEmpty(stateShortName)) {
            return cityName + ", " + stateShortName;
        }

        return cityName + ", " + stateName + ", " + countryName;
    }

    @Override
    public void fromJson(JSONObject jsonObject) {
        // Absent ids become -1 rather than 0, and absent names become empty strings. version is
        // not read here and keeps its prior value.
        countryId = jsonObject.optLong("@countryId", -1);
        countryName = jsonObject.optString("@countryName");
        stateId = jsonObject.optLong("@regionId", -1);
        stateName = jsonObject.optString("@regionName");
        stateShortName = jsonObject.optString("@regionShortName");
        cityId = jsonObject.optLong("@cityId", -1);
        cityName = jsonObject.optString("@cityName");

    }

    @Override
    public SearchLocation create() {
        return new SearchLocation();
    }
}
