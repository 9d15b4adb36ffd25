/*
 * The error type for bad JSON. It extends IOException so it passes through the readers' throws
 * IOException clauses.
 */
package ru.ok.android.api.json;

import java.io.IOException;

/**
 * Malformed JSON input.
 */
public class JsonSyntaxException extends IOException {

    public JsonSyntaxException(String message) {
        super(message);
    }

    public static JsonSyntaxException unexpectedToken(int token) {
        // END_DOCUMENT gets its own message; any other token is shown as the character it encodes.
        return new JsonSyntaxException(token == JsonToken.END_DOCUMENT
                ? "Unexpected end of document"
                : "Unexpected token '" + (char) token + "'");
    }

}
