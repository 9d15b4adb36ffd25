/*
 * Signals any HTTP status other than 200, with the status line as message, e.g. "HTTP/1.1 503
 * Service Unavailable".
 */
package ru.ok.android.api.http;

import ru.ok.android.api.core.ApiException;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.StatusLine;

public class HttpStatusApiException extends ApiException {

    public HttpStatusApiException(StatusLine statusLine) {
        super(statusLine.getProtocolVersion() + " "
                + statusLine.getStatusCode() + ' ' + statusLine.getReasonPhrase());
    }

    public static void throwIfNot200(HttpResponse response) throws HttpStatusApiException {
        // Every other code, including 204 or any 3xx, counts as a failure.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new HttpStatusApiException(response.getStatusLine());
        }
    }

}
