/*
 * Reads an empty body as a JSON document that has already ended: peek reports END_DOCUMENT and
 * every method that would consume a token throws IllegalStateException. It holds no state, so a
 * single shared instance serves every caller.
 */
package ru.ok.android.api.common;

import ru.ok.android.api.core.ApiReader;
import ru.ok.android.api.json.AbstractJsonReader;
import ru.ok.android.api.json.JsonToken;

/**
 * Reader of an empty body: it is always at the end of the document.
 */
public final class EmptyApiReader extends AbstractJsonReader implements ApiReader {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final EmptyApiReader INSTANCE = new EmptyApiReader();

    private EmptyApiReader() {
    }

    @Override
    public int peek() {
        // Callers that check peek before reading see the end at once and never reach the throwing
        // methods.
        return JsonToken.END_DOCUMENT;
    }

    @Override
    public void beginObject() {
        throw new IllegalStateException("Empty document");
    }

    @Override
    public void endObject() {
        throw new IllegalStateException("Empty document");
    }

    @Override
    public void beginArray() {
        throw new IllegalStateException("Empty document");
    }

    @Override
    public void endArray() {
        throw new IllegalStateException("Empty document");
    }

    @Override
    public String name() {
        throw new IllegalStateException("Empty document");
    }

    @Override
    public String stringValue() {
        throw new IllegalStateException("Empty document");
    }

    @Override
    public CharSequence jsonValue() {
        throw new IllegalStateException("Empty document");
    }

    @Override
    protected String jsonScalarValue() {
        throw new IllegalStateException("Empty document");
    }

    /**
     * There is nothing to release, so close does nothing and may be called any number of times.
     */
    @Override
    public void close() {
    }

}
