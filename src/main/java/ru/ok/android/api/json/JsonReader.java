/*
 * Declares a pull-style JSON reader: a caller asks peek() for the next token, an int from
 * JsonToken, then calls the matching method to consume it, nesting beginObject, name, value and
 * endObject calls for objects and beginArray, value and endArray calls for arrays. Every method
 * declares IOException and JsonSyntaxException, and each one except peek and hasNext also declares
 * IllegalStateException, which PlainJsonReader throws when the current token does not match the
 * method called.
 */
package ru.ok.android.api.json;

import java.io.IOException;

/**
 * JSON parser interface.
 *
 */
public interface JsonReader {

    /**
     * @see JsonToken
     */
    int peek() throws IOException, JsonSyntaxException;

    /**
     * In PlainJsonReader this requires peek() to return BEGIN_OBJECT and consumes the '{', so the
     * next peek yields NAME or END_OBJECT.
     */
    void beginObject() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * In PlainJsonReader this requires END_OBJECT, drops the object's nesting level and counts the
     * whole object as one finished value of its parent.
     */
    void endObject() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * In PlainJsonReader this requires BEGIN_ARRAY and consumes the '[', after which peek yields
     * the first element or END_ARRAY.
     */
    void beginArray() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * In PlainJsonReader this requires END_ARRAY and, like endObject, counts the whole array as
     * one finished value of its parent.
     */
    void endArray() throws IOException, JsonSyntaxException, IllegalStateException;

    boolean hasNext() throws IOException, JsonSyntaxException;

    /**
     * @see JsonToken#NAME
     */
    String name() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#STRING
     */
    String stringValue() throws IOException, JsonSyntaxException, IllegalStateException;

    String lenientStringValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#NUMBER
     */
    JsonNumber numberValue() throws IOException, JsonSyntaxException, IllegalStateException;

    JsonNumber lenientNumberValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#BOOLEAN
     */
    boolean booleanValue() throws IOException, JsonSyntaxException, IllegalStateException;

    boolean lenientBooleanValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#NULL
     */
    void nullValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#NULL
     */
    Object nullableValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#BEGIN_ARRAY
     */
    JsonArray arrayValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#BEGIN_OBJECT
     */
    JsonObject objectValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see #jsonValue()
     */
    Object someValue() throws IOException, JsonSyntaxException, IllegalStateException;

    int intValue() throws IOException, JsonSyntaxException, IllegalStateException;

    long longValue() throws IOException, JsonSyntaxException, IllegalStateException;

    float floatValue() throws IOException, JsonSyntaxException, IllegalStateException;

    double doubleValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @see JsonToken#STRING
     */
    <T extends Enum<T>> T enumValue(Class<T> type)
            throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * @return Valid JSON value as {@link CharSequence}.
     * Includes everything except name.
     */
    CharSequence jsonValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * Fully skip current value.
     */
    void skipValue() throws IOException, JsonSyntaxException, IllegalStateException;

    /**
     * Returns a reader for reading value.
     */
    JsonReader valueReader() throws IOException, JsonSyntaxException, IllegalStateException;
}
