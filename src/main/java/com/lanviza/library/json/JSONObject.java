/*
 * Wraps the org.json put overloads for boolean, double, int, long and Object so callers need no
 * try/catch. Each returns the superclass result, which is the object itself, and on JSONException
 * drops the error and returns null instead.
 */
package com.lanviza.library.json;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {
    public org.json.JSONObject put(String key, boolean value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * A NaN or infinite double makes org.json throw, so this overload then yields null.
     */
    public org.json.JSONObject put(String key, double value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
        }

        return null;
    }

    public org.json.JSONObject put(String key, int value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
        }

        return null;
    }

    public org.json.JSONObject put(String key, long value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
        }

        return null;
    }

    public org.json.JSONObject put(String key, Object value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
        }

        return null;
    }
}
