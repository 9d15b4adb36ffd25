/*
 * Wraps an ApiRequestException in an unchecked exception, and getCause hands it back with its own
 * type, so a caller can catch this and rethrow the original.
 */
package ru.ok.android.api.http;

import ru.ok.android.api.core.ApiRequestException;

/**
 * Carries an ApiRequestException through code that allows only unchecked exceptions.
 */
public class RuntimeApiRequestException extends RuntimeException {

    public RuntimeApiRequestException(ApiRequestException cause) {
        super(cause);
    }

    @Override
    public synchronized ApiRequestException getCause() {
        // The cast holds because the constructor is the only way the cause gets set, and
        // Throwable.initCause refuses a cause that a constructor already set.
        return (ApiRequestException) super.getCause();
    }

}
