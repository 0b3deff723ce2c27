/*
 * Contract for objects that populate themselves from a JSONObject.
 */
package com.talbevan.android.meetserver.json;

import com.talbevan.android.meetserver.Creator;

import org.json.JSONObject;

public interface JSONable extends Creator {

    void fromJson(final JSONObject json);
}
