/*
 * Base checked exception for API failures; the subclasses separate request, response, HTTP status
 * and server invocation errors.
 */
package ru.ok.android.api.core;

public class ApiException extends Exception {

    public ApiException() {
    }

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
