/*
 * Checked API error that wraps a failure raised while writing request parameters.
 */
package ru.ok.android.api.core;

public class ApiRequestException extends ApiException {

    public ApiRequestException(Throwable throwable) {
        super(throwable);
    }

}
