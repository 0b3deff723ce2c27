/*
 * Holds one user's search filters and persists them in private SharedPreferences kept separately
 * for each user id. loadPreferences fills every field, falling back to the user's own gender,
 * interest and age when nothing is stored, and savePreferences writes them back. The optional
 * search-near location is stored as a flag plus country, state and city id/name pairs and a
 * version. getCityId exposes the stored city id only after setServerLocationVersion has supplied a
 * matching version.
 */
package com.talbevan.android.meetserver;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.android.Utils;
import com.talbevan.android.meetserver.models.SearchLocation;
import com.talbevan.android.meetserver.models.User;

import java.io.Serializable;

public class SearchParams implements Serializable {

    private static final long serialVersionUID = -2852457171168934301L;

    private static final String WITH_PHOTO_PREF = "withPhoto";

    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_NEW = "new";
    public static final String TYPE_TOP_RATED = "topRated";
    public static final String TYPE_TOP_LIKED = "topLiked";

    public static final String DU_MILE = "miles";
    public static final String DU_KM = "km";

    public static final int AGE_MIN = 18;
    public static final int AGE_MAX = 60;

    /**
     * Half-width in years of the default age range built around the user's age.
     */
    private static final int AGE_DIFF = 8;

    private String type = TYPE_DEFAULT;

    private Gender gender, interested;
    private SearchDistance distance;

    private int ageFrom, ageTo;

    private SearchLocation location;

    private boolean onlyOnline;
    private boolean withPhoto;
    private boolean showAsList;

    /**
     * Set only by the constructors and never persisted, so it stays as chosen at construction.
     */
    private String distanceUnit;

    private static final String GENDER_PREF = "gender";
    private static final String INTERESTED_PREF = "interested";
    private static final String LOCATION_PREF = "location";
    private static final String AGE_FROM_PREF = "ageFrom";
    private static final String AGE_TO_PREF = "ageTo";
    private static final String ONLY_ONLINE_PREF = "onlyOnline";
    private static final String SHOW_AS_LIST_PREF = "showAsList";

    private static final String SEARCH_NEAR_LOCATION = "searchNearLocation";
    private static final String ETHNICITY_PREF = "ethnicity";
    private static final String SNL_COUNTRY_ID_PREF = "snlCountryId";
    private static final String SNL_COUNTRY_NAME_PREF = "snlCountryName";
    private static final String SNL_STATE_ID_PREF = "snlStateId";
    private static final String SNL_STATE_NAME_PREF = "snlStateName";
    private static final String SNL_CITY_ID_PREF = "snlCityId";
    private static final String SNL_CITY_NAME_PREF = "snlCityName";
    private static final String SNL_VERSION = "snlVersion";

    /**
     * Not persisted; getCityId compares it with the stored location's version.
     */
    private String serverLocationVersion;

    /**
     * Defaults to kilometres.
     */
    public SearchParams() {
        this(false);
    }

    public SearchParams(boolean distanceInMiles) {
        if (distanceInMiles)
            distanceUnit = DU_MILE;
        else
            distanceUnit = DU_KM;
    }

    /**
     * When the flag is false, location is left as it was, so a location set earlier survives a
     * load. Missing ids read as -1, and missing names and the version read as null.
     */
    private void loadSearchNearLocation(final SharedPreferences prefs) {
        boolean searchNearLocation = prefs.getBoolean(SEARCH_NEAR_LOCATION, false);

        if (searchNearLocation) {
            long countryId = prefs.getLong(SNL_COUNTRY_ID_PREF, -1L);
            String countryName = prefs.getString(SNL_COUNTRY_NAME_PREF, null);
            long stateId = prefs.getLong(SNL_STATE_ID_PREF, -1L);
            String stateName = prefs.getString(SNL_STATE_NAME_PREF, null);
            long cityId = prefs.getLong(SNL_CITY_ID_PREF, -1L);
            String cityName = prefs.getString(SNL_CITY_NAME_PREF, null);

            String version = prefs.getString(SNL_VERSION, null);

            location = new SearchLocation(countryId, countryName, stateId, stateName, cityId, cityName);
            location.setVersion(version);
        }
    }

    /**
     * Each user id gets its own preference file, e.g. "Search_42" for user 42.
     */
    private SharedPreferences prefs(final Context context, final User user) {
        return context.getSharedPreferences("Search_" + user.getId(), Context.MODE_PRIVATE);
    }

    /**
     * A null location writes the flag as false but leaves any earlier SNL keys in place. Loading
     * ignores them because it checks the flag first.
     */
    private void saveSearchNearLocation(final SharedPreferences.Editor editor) {
        boolean searchNearLocation = location != null;
        editor.putBoolean(SEARCH_NEAR_LOCATION, searchNearLocation);

        if (searchNearLocation) {
            editor.putLong(SNL_COUNTRY_ID_PREF, location.getCountryId());
            editor.putString(SNL_COUNTRY_NAME_PREF, location.getCountryName());
            editor.putLong(SNL_STATE_ID_PREF, location.getStateId());
            editor.putString(SNL_STATE_NAME_PREF, location.getStateName());
            editor.putLong(SNL_CITY_ID_PREF, location.getCityId());
            editor.putString(SNL_CITY_NAME_PREF, location.getCityName());
            editor.putString(SNL_VERSION, location.getVersion());
        }
    }

    public int getAgeFrom() {
        return ageFrom;
    }

    public int getAgeTo() {
        return ageTo;
    }

    /**
     * Returns null unless a server version and a location both exist and their versions match. For
     * example, a location saved with version "3" gives null once the server reports "4".
     */
    public Long getCityId() {
        if (serverLocationVersion == null ||
                location == null ||
                !serverLocationVersion.equals(location.getVersion())) {
            return null;
        }

        return location.getCityId();
    }

    public SearchDistance getDistance() {
        return distance;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public Gender getGender() {
        return gender;
    }

    public Gender getInterested() {
        return interested;
    }

    public SearchLocation getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public boolean isOnlyOnline() {
        return onlyOnline;
    }

    public boolean isShowAsList() {
        return showAsList;
    }

    public boolean isWithPhoto() {
        return withPhoto;
    }

    /**
     * The user's gender, interest and age are read for defaults even when stored values exist, so
     * user must be fully populated.
     */
    public void loadPreferences(final Context context, final User user) {

        final SharedPreferences prefs = prefs(context, user);

        gender = Gender.fromCode(prefs.getInt(GENDER_PREF, user.getGender().getCode()));

        interested = Gender.fromCode(prefs.getInt(INTERESTED_PREF, user.getInterestedIn().getCode()));
        // Defaults to city-level distance.
        distance = SearchDistance.fromCode(prefs.getString(LOCATION_PREF, SearchDistance.CITY.getCode()));

        // The default lower bound is age minus 8, raised to at least 18, and it becomes 52 if it
        // reaches 60. For example, age 30 gives 22, age 20 gives 18, and age 70 gives 62 and then
        // 52.
        int defaultFrom = Math.max(user.getAge() - AGE_DIFF, AGE_MIN);
        defaultFrom = defaultFrom >= AGE_MAX ? AGE_MAX - AGE_DIFF : defaultFrom;
        ageFrom = prefs.getInt(AGE_FROM_PREF, defaultFrom);

        // The default upper bound is age plus 8, capped at 60, and it becomes 26 if it is at most
        // 18. For example, age 30 gives 38, age 55 gives 60, and age 5 gives 13 and then 26.
        int defaultTo = Math.min(user.getAge() + AGE_DIFF, AGE_MAX);
        defaultTo = defaultTo <= AGE_MIN ? AGE_DIFF + AGE_MIN : defaultTo;
        ageTo = prefs.getInt(AGE_TO_PREF, defaultTo);

        // The online-only and with-photo filters default to on, and list view defaults to off.
        onlyOnline = prefs.getBoolean(ONLY_ONLINE_PREF, true);

        withPhoto = prefs.getBoolean(WITH_PHOTO_PREF, true);

        showAsList = prefs.getBoolean(SHOW_AS_LIST_PREF, false);

        loadSearchNearLocation(prefs);
    }

    /**
     * Calls getCode on gender, interested and distance, so all three must be set first, either by
     * loadPreferences or by the setters.
     */
    public void savePreferences(final Context context, final User user) {
        SharedPreferences.Editor editor = prefs(context, user).edit();

        editor.putInt(GENDER_PREF, gender.getCode());
        editor.putInt(INTERESTED_PREF, interested.getCode());
        editor.putString(LOCATION_PREF, distance.getCode());

        editor.putInt(AGE_FROM_PREF, ageFrom);
        editor.putInt(AGE_TO_PREF, ageTo);

        editor.putBoolean(ONLY_ONLINE_PREF, onlyOnline);
        editor.putBoolean(WITH_PHOTO_PREF, withPhoto);
        editor.putBoolean(SHOW_AS_LIST_PREF, showAsList);

        saveSearchNearLocation(editor);

        // Edits made on a SharedPreferences editor are not stored until it is committed or
        // applied, so every write above depends on this last call.
        Utils.commit(editor);
    }

    /**
     * Stored as given; the AGE_MIN to AGE_MAX bounds shape only the defaults in loadPreferences.
     */
    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public void setDistance(SearchDistance distance) {
        this.distance = distance;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setInterested(Gender interested) {
        this.interested = interested;
    }

    /**
     * Also decides whether savePreferences writes the search-near keys; null stores the flag as
     * false.
     */
    public void setLocation(SearchLocation location) {
        this.location = location;
    }

    public void setOnlyOnline(boolean onlyOnline) {
        this.onlyOnline = onlyOnline;
    }

    /**
     * Must equal the location's version for getCityId to return an id.
     */
    public void setServerLocationVersion(String serverLocationVersion) {
        this.serverLocationVersion = serverLocationVersion;
    }

    public void setShowAsList(boolean showAsList) {
        this.showAsList = showAsList;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWithPhoto(boolean withPhoto) {
        this.withPhoto = withPhoto;
    }
}
