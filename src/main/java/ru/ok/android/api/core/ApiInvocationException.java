/*
 * Reports an error that the API server signals with an Invocation-Error response header.
 * parseIfPresent takes the code from that header, then reads the JSON body, whose error_code and
 * error_msg fields override the code and supply the message. throwIfPresent turns a found error
 * into a throw.
 */
package ru.ok.android.api.core;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;

import ru.ok.android.http.Header;
import ru.ok.android.http.HttpResponse;

public class ApiInvocationException extends ApiException {

    public static final String INVOCATION_ERROR_HEADER_NAME = "Invocation-Error";

    private final int code;
    private final String message;

    public ApiInvocationException(int code, String message) {
        // The Throwable message joins code and text, so 102 with "expired" gives "102 expired",
        // while getMessage returns only the text, which may be null.
        super(Integer.toString(code) + ' ' + message);
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public static void throwIfPresent(HttpResponse response) throws ApiInvocationException, IOException {
        ApiInvocationException e = parseIfPresent(response);
        if (e != null) {
            throw e;
        }
    }

    public static ApiInvocationException parseIfPresent(HttpResponse response) throws IOException {
        Header header = response.getFirstHeader(INVOCATION_ERROR_HEADER_NAME);
        int code;
        String message;
        if (header != null) {
            // The header value seeds the code so it survives a body without error_code; a
            // non-numeric header throws NumberFormatException.
            code = Integer.parseInt(header.getValue());
            message = null;

            // The body must be a single JSON object; unknown fields are skipped, and the body
            // stream is consumed here.
            JsonReader reader = new JsonReader(new InputStreamReader(response.getEntity().getContent()));
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "error_code":
                        code = reader.nextInt();
                        break;
                    case "error_msg":
                        message = reader.nextString();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            reader.close();

            return new ApiInvocationException(code, message);
        }
        // null means the response carries no invocation error and its body has not been read.
        return null;
    }

    public static final class ErrorCodes {

        public static final int SERVICE = 2;
        public static final int PARAM_SESSION_EXPIRED = 102;
        public static final int PARAM_SESSION_KEY = 103;
        public static final int SESSION_REQUIRED = 453;

    }

}
