/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present. The JSON work is done by org.json.
 */
package com.ellelia.xtest.common.json;

import java.util.Iterator;

/**
 * A JSON object (an unordered collection of name/value pairs), kept in an org.json object;
 * org.json's failures are thrown as {@link JSONException}. Nested objects and arrays are handed
 * out as views of the same data, so changing them changes this object.
 */
public class JSONObject {

    final org.json.JSONObject _object;

    /**
     * Creates an empty object.
     */
    public JSONObject() {
        this(new org.json.JSONObject());
    }

    /**
     * Parses the JSON text of an object.
     */
    public JSONObject(String sSource) throws JSONException {
        try {
            _object = new org.json.JSONObject(sSource);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    JSONObject(org.json.JSONObject object) {
        _object = object;
    }

    public boolean has(String sKey) {
        return _object.has(sKey);
    }

    /**
     * @return true if there is no value for the key or the value is JSON null
     */
    public boolean isNull(String sKey) {
        return _object.isNull(sKey);
    }

    public Iterator<String> keys() {
        return _object.keys();
    }

    public int getInt(String sKey) throws JSONException {
        try {
            return _object.getInt(sKey);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    public long getLong(String sKey) throws JSONException {
        try {
            return _object.getLong(sKey);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    public boolean getBoolean(String sKey) throws JSONException {
        try {
            return _object.getBoolean(sKey);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    public String getString(String sKey) throws JSONException {
        try {
            return _object.getString(sKey);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    /**
     * @return the value of the key as text (numbers and booleans are converted), or sDefault when
     *         there is no value or it is JSON null
     */
    public String optString(String sKey, String sDefault) {
        Object value = _object.opt(sKey);
        return value == null || org.json.JSONObject.NULL.equals(value) ? sDefault : value.toString();
    }

    public JSONObject getJSONObject(String sKey) throws JSONException {
        try {
            return new JSONObject(_object.getJSONObject(sKey));
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    /**
     * @return the object value of the key, or null when there is none or it is not an object
     */
    public JSONObject optJSONObject(String sKey) {
        org.json.JSONObject object = _object.optJSONObject(sKey);
        return object == null ? null : new JSONObject(object);
    }

    public JSONArray getJSONArray(String sKey) throws JSONException {
        try {
            return new JSONArray(_object.getJSONArray(sKey));
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    /**
     * @return the array value of the key, or null when there is none or it is not an array
     */
    public JSONArray optJSONArray(String sKey) {
        org.json.JSONArray array = _object.optJSONArray(sKey);
        return array == null ? null : new JSONArray(array);
    }

    /**
     * Sets the value of the key; a null value removes the key.
     *
     * @return this object
     */
    public JSONObject put(String sKey, Object value) throws JSONException {
        try {
            _object.put(sKey, unwrap(value));
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * @return this object
     */
    public JSONObject put(String sKey, int iValue) throws JSONException {
        try {
            _object.put(sKey, iValue);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * @return the compact JSON text of the object
     */
    @Override
    public String toString() {
        return _object.toString();
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value)._object;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value)._array;
        }
        return value;
    }
}
