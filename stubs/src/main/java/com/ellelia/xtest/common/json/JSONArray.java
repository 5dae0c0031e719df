/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present. The JSON work is done by org.json.
 */
package com.ellelia.xtest.common.json;

/**
 * A JSON array (an ordered sequence of values), kept in an org.json array; org.json's failures
 * are thrown as {@link JSONException}. Nested objects and arrays are handed out as views of the
 * same data.
 */
public class JSONArray {

    final org.json.JSONArray _array;

    JSONArray(org.json.JSONArray array) {
        _array = array;
    }

    public int length() {
        return _array.length();
    }

    public int getInt(int iIndex) throws JSONException {
        try {
            return _array.getInt(iIndex);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    public String getString(int iIndex) throws JSONException {
        try {
            return _array.getString(iIndex);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    public JSONObject getJSONObject(int iIndex) throws JSONException {
        try {
            return new JSONObject(_array.getJSONObject(iIndex));
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
    }

    /**
     * @return the compact JSON text of the array
     */
    @Override
    public String toString() {
        return _array.toString();
    }
}
