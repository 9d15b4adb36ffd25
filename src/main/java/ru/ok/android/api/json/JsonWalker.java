/*
 * Walks one JSON value, using whatsNext to choose the branch and recursing through container for
 * objects and arrays. skipValue passes null for out, so nothing is built. stepValue appends each
 * token as JsonIterator.next returns it, so strings keep their escapes; for example, { "a" : [1,
 * 2] } is written as {"a":[1,2]}.
 */
package ru.ok.android.api.json;

import java.io.IOException;

/**
 * Walks one complete JSON value (objects and arrays with all their content) on a JsonIterator.
 */
public final class JsonWalker {

    private JsonWalker() {
    }

    public static void skipValue(JsonIterator iterator) throws IOException {
        walk(iterator, null);
    }

    /**
     * Copies the value to out as compact JSON text (whitespace between tokens dropped).
     */
    public static void stepValue(JsonIterator iterator, StringBuilder out) throws IOException {
        walk(iterator, out);
    }

    private static void walk(JsonIterator iterator, StringBuilder out) throws IOException {
        int next = iterator.whatsNext();
        switch (next) {
            case '{':
                container(iterator, out, '{', '}', true);
                break;
            case '[':
                container(iterator, out, '[', ']', false);
                break;
            case JsonToken.STRING:
            case JsonToken.NUMBER:
            case JsonToken.BOOLEAN:
            case JsonToken.NULL:
                String text = iterator.next();
                if (out != null) out.append(text);
                break;
            default:
                throw JsonSyntaxException.unexpectedToken(next);
        }
    }

    private static void container(JsonIterator iterator, StringBuilder out,
                                  char open, char close, boolean named) throws IOException {
        iterator.skipNext();
        if (out != null) out.append(open);
        // An empty container is closed right away, because the loop below expects at least one
        // element and would otherwise fail on the closing bracket.
        if (iterator.whatsNext() == close) {
            iterator.skipNext();
            if (out != null) out.append(close);
            return;
        }
        while (true) {
            if (named) {
                int next = iterator.whatsNext();
                // Object names must be strings. next returns the name with its quotes, and that is
                // what gets copied.
                if (next != JsonToken.STRING) {
                    throw JsonSyntaxException.unexpectedToken(next);
                }
                String name = iterator.next();
                iterator.expectSkipNext(':');
                if (out != null) out.append(name).append(':');
            }
            // Each nested object or array adds one walk frame and one container frame to the call
            // stack.
            walk(iterator, out);
            int next = iterator.whatsNext();
            // A comma always leads to another element, so a trailing comma, as in [1,], fails when
            // walk meets ']'.
            if (next == ',') {
                iterator.skipNext();
                if (out != null) out.append(',');
            } else if (next == close) {
                iterator.skipNext();
                if (out != null) out.append(close);
                return;
            } else {
                throw JsonSyntaxException.unexpectedToken(next);
            }
        }
    }

}
