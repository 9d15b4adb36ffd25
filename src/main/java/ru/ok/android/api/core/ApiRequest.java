package ru.ok.android.api.core;

import android.net.Uri;

import java.io.IOException;

/**
 * This class provides means to construct API request.
 */
public abstract class ApiRequest {

    public static final String GENERIC_SCHEME = "apiok";

    public abstract Uri getUri();

    /**
     * Returns scope of this method.
     *
     * @return scope of this method
     */
    public int getScope() {
        return 0;
    }

    /**
     * Writes the parameters that are covered by the signature.
     */
    public abstract void writeParams(ApiWriter writer) throws IOException, ApiRequestException;

    /**
     * Unsigned parameters are optional; by default none are written.
     */
    public void writeUnsignedParams(ApiWriter writer) throws IOException, ApiRequestException {
    }

}
