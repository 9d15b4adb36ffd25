/*
 * Checked API error that only wraps a cause.
 */
package ru.ok.android.api.core;

public class ApiResponseException extends ApiException {

    public ApiResponseException(Throwable throwable) {
        super(throwable);
    }

}
