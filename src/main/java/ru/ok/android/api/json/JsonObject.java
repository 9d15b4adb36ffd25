/*
 * Puts a name and value with Java null stored as JSONObject.NULL. A JSONException from put is
 * rethrown unchecked as IllegalArgumentException, and the object is returned for chaining.
 */
package ru.ok.android.api.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject filled by the reader. JSON null is kept as JSONObject.NULL.
 */
public class JsonObject extends JSONObject {

    public JsonObject putSafe(String name, Object value) {
        try {
            put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

}
