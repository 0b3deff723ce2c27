package com.talbevan.android.meetserver.json;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the XML-shaped JSON the server sends: a single child comes as an object, repeated
 * children as an array, and lists sit under a wrapper object.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * The array under the key; a lone object counts as an array of one, anything else as null.
     */
    public static JSONArray array(JSONObject parent, String key) {
        Object value = parent == null ? null : parent.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof JSONObject) {
            return new JSONArray().put(value);
        }
        return null;
    }

    /**
     * The array of items under a wrapper object, or null when the wrapper or the items are absent.
     */
    public static JSONArray wrappedArray(JSONObject parent, String wrapperKey, String itemKey) {
        JSONObject wrapper = parent == null ? null : parent.optJSONObject(wrapperKey);
        return wrapper == null ? null : array(wrapper, itemKey);
    }

    /**
     * Appends one new item per object in the array; a null array adds nothing.
     */
    public static <T extends JSONable> void fillJSONableList(JSONArray array, List<? super T> list, T prototype) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                T item = prototype.create();
                item.fromJson(object);
                list.add(item);
            }
        }
    }

    public static <T extends JSONable> void arrayToList(JSONObject parent, String key, List<? super T> list, T prototype) {
        if (parent != null) {
            fillJSONableList(array(parent, key), list, prototype);
        }
    }

    /**
     * Fills the target from the object under the key; the target is left as it is when it is absent.
     */
    public static void fillJSONable(JSONObject parent, String key, JSONable target) {
        JSONObject object = parent.optJSONObject(key);
        if (object != null) {
            target.fromJson(object);
        }
    }

    /**
     * The date under the key, or null when it is absent or not in the given format.
     */
    public static Date fromJsonDate(JSONObject json, String key, DateFormat format) {
        String value = json.optString(key, null);
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
