/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present. The JSON work is done by org.json.
 */
package com.ellelia.xtest.common.json;

/**
 * A JSON text cannot be parsed, or a value is missing or not of the requested type.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String sMessage) {
        super(sMessage);
    }

    public JSONException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }

    /**
     * @return the org.json exception as one of this type
     */
    static JSONException wrap(org.json.JSONException e) {
        return new JSONException(e.getMessage(), e);
    }
}
