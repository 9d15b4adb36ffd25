/*
 * Requests write their parameters into it as alternating name and value calls; ParamsWriter in
 * HttpApiBuilder collects them into pairs.
 */
package ru.ok.android.api.core;

import java.io.IOException;

/**
 * Receives request parameters: each one is a name followed by one value.
 */
public interface ApiWriter {

    void name(String name) throws IOException;

    void value(String value) throws IOException;

}
