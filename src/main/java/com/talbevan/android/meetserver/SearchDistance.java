/*
 * Maps search radius levels to the string codes kept in preferences and to numeric location ids.
 */
package com.talbevan.android.meetserver;

public enum SearchDistance {
    COUNTRY("country"),
    STATE("region"),
    CITY("city");

    private final String code;

    private SearchDistance(final String code) {
        this.code = code;
    }

    /**
     * Any code other than "country" or "region", null included, falls back to CITY.
     */
    public static SearchDistance fromCode(final String code) {
        if (COUNTRY.getCode().equals(code)) {
            return COUNTRY;
        } else if (STATE.getCode().equals(code)) {
            return STATE;

        } else
            return CITY;
    }

    /**
     * Checks country, then state, then city, so if ids coincide the broader level wins; no match
     * gives null.
     */
    public static SearchDistance fromIds(
            int id,
            int countryId, int stateId, int cityId) {
        if (id == countryId) {
            return COUNTRY;
        }
        if (id == stateId) {
            return STATE;
        }
        if (id == cityId) {
            return CITY;
        }
        return null;
    }

    public String getCode() {
        return code;
    }

}
