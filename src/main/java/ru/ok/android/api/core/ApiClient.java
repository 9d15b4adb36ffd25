/*
 * Runs one executable request and returns its parsed result, or throws.
 */
package ru.ok.android.api.core;

import java.io.IOException;

public interface ApiClient {
    <T> T execute(ExecutableApiRequest<? extends T> apiRequest) throws IOException, ApiException;
}
