/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present. The JSON work is done by org.json.
 */
package com.ellelia.xtest.common.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text to a writer as a stream of calls: object()/endObject(), array()/endArray(),
 * key() and value(). org.json checks that the calls form valid JSON; its failures are thrown as
 * {@link JSONException}.
 */
public class JSONWriter {

    private final org.json.JSONWriter _writer;
    private final Writer _output;

    public JSONWriter(Writer writer) {
        _writer = new org.json.JSONWriter(writer);
        _output = writer;
    }

    /**
     * Begins an object.
     *
     * @return this writer
     */
    public JSONWriter object() throws JSONException {
        try {
            _writer.object();
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * Ends the current object.
     *
     * @return this writer
     */
    public JSONWriter endObject() throws JSONException {
        try {
            _writer.endObject();
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * Begins an array.
     *
     * @return this writer
     */
    public JSONWriter array() throws JSONException {
        try {
            _writer.array();
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * Ends the current array.
     *
     * @return this writer
     */
    public JSONWriter endArray() throws JSONException {
        try {
            _writer.endArray();
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * Writes the key of the next value of the current object.
     *
     * @return this writer
     */
    public JSONWriter key(String sKey) throws JSONException {
        try {
            _writer.key(sKey);
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * Writes a value: a string, number, boolean, null, {@link JSONObject} or {@link JSONArray}.
     *
     * @return this writer
     */
    public JSONWriter value(Object value) throws JSONException {
        try {
            _writer.value(JSONObject.unwrap(value));
        } catch (org.json.JSONException e) {
            throw JSONException.wrap(e);
        }
        return this;
    }

    /**
     * Flushes the underlying writer.
     */
    public void flush() throws JSONException {
        try {
            _output.flush();
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }
}
