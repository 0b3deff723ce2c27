/*
 * Turns a location autocomplete reply into a list of SearchLocation entries, after the base
 * Response has read its own part of the same JSON.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.SearchLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteLocationResponse extends Response {


    private List<SearchLocation> cities;


    @Override
    public void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
        // wrappedArray is given the wrapper key "autoCompleteResponse" and the inner key "cities".
        JSONArray array = JSONUtils.wrappedArray(jsonObject, "autoCompleteResponse", "cities");
        // cities stays null when no array is found, so callers must tell a missing result section
        // (null) apart from an empty list.
        if (array != null) {
            cities = new ArrayList<>();
            JSONUtils.fillJSONableList(array, cities, new SearchLocation());
        }
    }

    public List<SearchLocation> getCities() {
        return cities;
    }
}
