/*
 * Parses one level of a location picker reply: only one of countries, regions or cities is filled,
 * chosen by which array the JSON carries, after the base Response reads its part.
 */
package com.talbevan.android.meetserver.models.responses;

import com.talbevan.android.meetserver.Response;
import com.talbevan.android.meetserver.json.JSONUtils;
import com.talbevan.android.meetserver.models.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationResponse extends Response {

	/**
	 * At most one of these is non-null after fromJson; getStates returns the list read from
	 * "regions".
	 */
	private List<Location> countries, states, cities;

	@Override
	public void fromJson(JSONObject jsonObject) {
		super.fromJson(jsonObject);
		JSONArray countriesArray = JSONUtils.wrappedArray(jsonObject, "countries", "country");
		if (countriesArray != null) {
			countries = new ArrayList<Location>();
			JSONUtils.fillJSONableList(countriesArray, countries, new Location());
		} else {
			JSONArray statesArray = JSONUtils.wrappedArray(jsonObject, "regions", "region");
			if (statesArray != null) {
				states = new ArrayList<Location>();
				JSONUtils.fillJSONableList(statesArray, states, new Location());
			} else {
				JSONArray citiesArray = JSONUtils.wrappedArray(jsonObject, "cities", "city");
				if (citiesArray != null) {
					cities = new ArrayList<Location>();
					JSONUtils.fillJSONableList(citiesArray, cities, new Location());
				}
			}
		}
	}

	public List<Location> getCities() {
		return cities;
	}

	public List<Location> getCountries() {
		return countries;
	}

	public List<Location> getStates() {
		return states;
	}
}
