/*
 * Wraps org.json reads and writes so that callers get a fallback value instead of an exception.
 * Each getter without a default passes a fixed one (0, false, empty string or null) to the
 * overload that takes a default. That overload returns the default when the object or array is
 * null, when the key is missing or JSON null, or when the stored value cannot be read as the
 * requested type. The put helpers catch JSONException and only log the key that failed.
 */
package com.melbevel.instarabbi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    public static int getInt(JSONObject json, String key) {
        return getInt(json, key, 0);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        if (json == null) { return defaultValue; }
        try {
            // isNull is true both for an absent key and for an explicit JSON null, so both cases
            // fall through to the default.
            if (!json.isNull(key)) {
                return json.getInt(key);
            }
        } catch (JSONException jsonExp) {

        }

        // Also reached when getInt throws because the stored value cannot be read as an int, e.g.
        // the text "abc".
        return defaultValue;
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return getBoolean(json, key, false);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json == null) { return defaultValue; }
        try {
            if (!json.isNull(key)) {
                Object value = json.get(key);
                if (value instanceof Boolean) {
                    return (Boolean) value;
                } else {
                    // Anything that is not a Boolean is read as an integer: 1 gives true, while
                    // any other number, e.g. 0 or 2, gives false. A value getInt cannot read, such
                    // as the string "true", lands in the catch and yields the default.
                    return json.getInt(key) == 1;
                }
            }
        } catch (JSONException jsonExp) {

        }

        return defaultValue;
    }

    public static String getString(JSONObject json, String key) {
        return getString(json, key, "");
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        if (json == null) { return defaultValue; }
        try {
            if (!json.isNull(key)) {
                return json.getString(key);
            }
        } catch (JSONException jsonExp) {

        }

        return defaultValue;
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return getArray(json, key, null);
    }

    public static JSONArray getArray(JSONObject json, String key, JSONArray defaultValue) {
        if (json == null) { return defaultValue; }
        try {
            if (!json.isNull(key)) {
                return json.getJSONArray(key);
            }
        } catch (JSONException jsonExp) {

        }

        return defaultValue;
    }

    public static JSONObject getObject(JSONObject json, String key) {
        return getObject(json, key, null);
    }

    public static JSONObject getObject(JSONObject json, String key, JSONObject defaultValue) {
        if (json == null) { return defaultValue; }
        try {
            if (!json.isNull(key)) {
                return json.getJSONObject(key);
            }
        } catch (JSONException jsonExp) {

        }

        return defaultValue;
    }

    public static JSONObject getObject(JSONArray array, int index) {
        return getObject(array, index, null);
    }

    public static JSONObject getObject(JSONArray array, int index, JSONObject defaultValue) {
        if (array == null) { return defaultValue; }
        try {
            // The index is not range-checked here. An out-of-range index, or an element that is
            // not an object, makes getJSONObject throw, which returns the default.
            return array.getJSONObject(index);
        } catch (JSONException jsonExp) {

        }

        return defaultValue;
    }

    /**
     * json must be non-null; unlike the getters, there is no null guard.
     */
    public static void putObject(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Failures are only logged, so the caller gets no return value or exception to react
            // to.
            Util.log("putObject key#" + key + " failed");
        }
    }

    public static void putInt(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Util.log("putInt key#" + key + " failed");
        }
    }

    public static void putBoolean(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Util.log("putBoolean key#" + key + " failed");
        }
    }
}
