/*
 * Adapts PlainJsonReader to the ApiReader interface, so a reader over a plain JSON body can be
 * passed wherever an ApiReader is expected.
 */
package ru.ok.android.api.common;

import java.io.Reader;

import ru.ok.android.api.core.ApiReader;
import ru.ok.android.api.json.PlainJsonReader;

/**
 * Reader of a plain JSON response body.
 */
public final class PlainJsonApiReader extends PlainJsonReader implements ApiReader {

    public PlainJsonApiReader(Reader reader) {
        super(reader);
    }

}
