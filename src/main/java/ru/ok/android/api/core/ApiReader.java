package ru.ok.android.api.core;

import java.io.Closeable;

import ru.ok.android.api.json.JsonReader;

/**
 * Reader of an API response body.
 */
public interface ApiReader extends JsonReader, Closeable {
}
