/*
 * HttpApiBuilder takes this type to build the HTTP request, and parse turns the response reader
 * into the request's own result type T.
 */
package ru.ok.android.api.core;

import java.io.IOException;

/**
 * A request that parses its own result from the response.
 */
public abstract class ExecutableApiRequest<T> extends ApiRequest {

    public abstract T parse(ApiReader reader) throws IOException, ApiException;

}
