/*
 * Appends to the array with Java null turned into JSONObject.NULL, and returns the array so calls
 * can be chained.
 */
package ru.ok.android.api.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSONArray filled by the reader. JSON null is kept as JSONObject.NULL.
 */
public class JsonArray extends JSONArray {

    public JsonArray addSafe(Object value) {
        put(value == null ? JSONObject.NULL : value);
        return this;
    }

}
