/*
 * Builds the typed and lenient value accessors of a JSON pull reader on top of primitives that
 * subclasses supply: peek for the next token code, the container begin/end calls, name,
 * stringValue, jsonValue and the protected jsonScalarValue for the raw text of a number, boolean
 * or null. Most typed getters first compare peek with the expected code, throw
 * IllegalStateException on a mismatch, and then convert the raw text. Containers are built or
 * skipped by looping and recursing until hasNext sees a closing bracket or end. ValueReader wraps
 * a reader to hand out one value, tracking nesting depth and then reporting end of document.
 */
package ru.ok.android.api.json;

import java.io.IOException;

/**
 * Tokens returned by {@link #peek()} are character codes: '"' string, '1' number,
 * 'b' boolean, 'n' null, '[' / ']' array, '{' / '}' object, 0 end of document.
 */
public abstract class AbstractJsonReader implements JsonReader {
    /**
     * True unless the next token is '}', ']' or end (0); the container loops below depend on it to
     * stop before calling the matching end method.
     */
    public final boolean hasNext() throws IOException, JsonSyntaxException {
        int token = peek();
        return token != '}' && token != ']' && token != 0;
    }

    /**
     * Renders a boolean as "true" or "false" and a number through JsonNumber.toString; null and
     * container tokens land in default and throw.
     */
    public String lenientStringValue() throws IOException, JsonSyntaxException {
        switch (peek()) {
            case '"':
                return stringValue();
            case 'b':
                return String.valueOf(booleanValue());
            case '1':
                return numberValue().toString();
            default:
                throw new IllegalStateException("Not at string/boolean/number");
        }
    }

    public final void nullValue() throws IOException, JsonSyntaxException {
        if (peek() != 'n') throw new IllegalStateException("Not at null");
        jsonScalarValue();
    }

    /**
     * Only the exact raw text "true" yields true; any other text the subclass returns at a 'b'
     * token yields false.
     */
    public final boolean booleanValue() throws IOException, JsonSyntaxException {
        if (peek() != 'b') throw new IllegalStateException("Not at boolean");
        return jsonScalarValue().equals("true");
    }

    /**
     * A quoted string is accepted as well; Boolean.valueOf is true only for "true" in any letter
     * case, so "yes" or "1" give false.
     */
    public final boolean lenientBooleanValue() throws IOException, JsonSyntaxException {
        switch (peek()) {
            case '"':
                return Boolean.valueOf(stringValue());
            case 'b':
                return booleanValue();
            default:
                throw new IllegalStateException();
        }
    }

    public final int intValue() throws IOException, JsonSyntaxException {
        if (peek() != '1') throw new IllegalStateException("Not at number");
        return parseInt(jsonScalarValue());
    }

    /**
     * The fallback accepts exponent or fraction forms only when they are whole and in range.
     * Example: "2e3" parses to 2000.0, casts to 2000 and compares equal, so 2000 is returned;
     * "1.5" casts to 1, which differs, and throws; "3000000000" casts to 2147483647, which
     * differs, and throws.
     */
    private int parseInt(final String json) {
        try {
            return Integer.parseInt(json);
        } catch (NumberFormatException ignored) {
            final double d = Double.parseDouble(json);
            final int i = (int) d;
            if (i != d) throw new NumberFormatException(json);
            return i;
        }
    }

    public final long longValue() throws IOException, JsonSyntaxException {
        if (peek() != '1') throw new IllegalStateException("Not at number");
        return parseLong(jsonScalarValue());
    }

    /**
     * Same scheme as parseInt with long: "1e18" returns 1000000000000000000, while "0.5" throws
     * NumberFormatException.
     */
    private long parseLong(final String json) {
        try {
            return Long.parseLong(json);
        } catch (NumberFormatException ignored) {
            final double d = Double.parseDouble(json);
            final long l = (long) d;
            if (l != d) throw new NumberFormatException(json);
            return l;
        }
    }

    /**
     * Float and double parse the raw text directly, so fractions are kept and too-large text such
     * as "1e50" for float becomes infinity instead of throwing.
     */
    public final float floatValue() throws IOException, JsonSyntaxException {
        if (peek() != '1') throw new IllegalStateException("Not at number");
        return Float.parseFloat(jsonScalarValue());
    }

    public final double doubleValue() throws IOException, JsonSyntaxException {
        if (peek() != '1') throw new IllegalStateException("Not at number");
        return Double.parseDouble(jsonScalarValue());
    }

    public final JsonNumber numberValue() throws IOException, JsonSyntaxException {
        if (peek() != '1') throw new IllegalStateException("Not at number");
        return JsonNumber.valueOf(jsonScalarValue());
    }

    public final JsonNumber lenientNumberValue() throws IOException, JsonSyntaxException {
        switch (peek()) {
            case '"':
                return JsonNumber.valueOf(stringValue());
            case '1':
                return numberValue();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The string must equal a constant's name exactly; Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    public final <T extends Enum<T>> T enumValue(final Class<T> enumType) throws IOException, JsonSyntaxException {
        return Enum.valueOf(enumType, stringValue());
    }

    /**
     * Consumes the whole object: after beginObject each member is read as a name followed by a
     * possibly null value until hasNext sees the end, and nested containers recurse through
     * nullableValue and someValue.
     */
    public final JsonObject objectValue() throws IOException, JsonSyntaxException {
        final JsonObject object = new JsonObject();
        beginObject();
        while (hasNext()) {
            object.putSafe(name(), nullableValue());
        }
        endObject();
        return object;
    }

    public final JsonArray arrayValue() throws IOException, JsonSyntaxException {
        final JsonArray array = new JsonArray();
        beginArray();
        while (hasNext()) {
            array.addSafe(nullableValue());
        }
        endArray();
        return array;
    }

    /**
     * Reads one complete non-null value; a null token falls to default and throws, so callers that
     * may meet null use nullableValue instead.
     */
    public final Object someValue() throws IOException, JsonSyntaxException {
        switch (peek()) {
            case '"':
                return stringValue();
            case 'b':
                return booleanValue();
            case '1':
                return numberValue();
            case '{':
                return objectValue();
            case '[':
                return arrayValue();
            default:
                throw new IllegalStateException("Not at value");
        }
    }

    public final Object nullableValue() throws IOException, JsonSyntaxException {
        if (peek() != 'n') return someValue();
        nullValue();
        return null;
    }

    /**
     * Discards exactly one value, recursing into containers so nested objects and arrays are
     * consumed through their closing brackets; member names are read and dropped.
     */
    public void skipValue() throws IOException, JsonSyntaxException {
        switch (peek()) {
            case '"':
                stringValue();
                break;
            case 'b':
                booleanValue();
                break;
            case 'n':
                nullValue();
                break;
            case '1':
                numberValue();
                break;
            case '{':
                beginObject();
                while (hasNext()) {
                    name();
                    skipValue();
                }
                endObject();
                break;
            case '[':
                beginArray();
                while (hasNext()) {
                    skipValue();
                }
                endArray();
                break;
            default:
                throw new IllegalStateException("Not at value");
        }
    }

    /**
     * Only checks that a value starts here; the returned ValueReader reads through this same
     * reader, so every token it consumes is consumed here too.
     */
    public JsonReader valueReader() throws IOException, JsonSyntaxException {
        switch (peek()) {
            case 'n':
            case '1':
            case 'b':
            case '"':
            case '[':
            case '{':
                return new ValueReader(this);
            default:
                throw new IllegalStateException("Not at value");
        }
    }

    /**
     * Returns the raw text of the current number, boolean or null token and moves past it; the
     * getters above parse this text.
     */
    protected abstract String jsonScalarValue() throws IOException, JsonSyntaxException;

    /** Reads a single value from the underlying reader and then reports end of document. */
    public static class ValueReader extends AbstractJsonReader {
        private AbstractJsonReader reader;
        /**
         * 0 at the top of the value, positive inside nested containers, -1 once the value is
         * complete, after which peek reports end and the other reads throw.
         */
        private int depth;

        protected ValueReader(final AbstractJsonReader reader) {
            this.reader = reader;
        }

        /**
         * Returning 0 after the value makes hasNext false and makes the base-class getters fail
         * their token check.
         */
        public final int peek() throws IOException, JsonSyntaxException {
            if (depth < 0) return 0;
            return reader.peek();
        }

        public final void beginArray() throws IOException, JsonSyntaxException {
            checkPosition();
            reader.beginArray();
            depth++;
        }

        public final void endArray() throws IOException, JsonSyntaxException {
            checkPosition();
            reader.endArray();
            depth--;
            afterValue();
        }

        public final void beginObject() throws IOException, JsonSyntaxException {
            checkPosition();
            reader.beginObject();
            depth++;
        }

        public final void endObject() throws IOException, JsonSyntaxException {
            checkPosition();
            reader.endObject();
            depth--;
            afterValue();
        }

        public final String name() throws IOException, JsonSyntaxException {
            checkPosition();
            return reader.name();
        }

        /**
         * Reached from the base-class getters after their peek check, which already returns 0 once
         * the value is done.
         */
        protected final String jsonScalarValue() throws IOException, JsonSyntaxException {
            final String v = reader.jsonScalarValue();
            afterValue();
            return v;
        }

        public final String stringValue() throws IOException, JsonSyntaxException {
            checkPosition();
            final String v = reader.stringValue();
            afterValue();
            return v;
        }

        public final CharSequence jsonValue() throws IOException, JsonSyntaxException {
            checkPosition();
            final CharSequence v = reader.jsonValue();
            afterValue();
            return v;
        }

        private void checkPosition() {
            if (depth < 0) throw new IllegalStateException("Document ended");
        }

        /**
         * Example: for [1,[2]] beginArray sets depth 1, the scalar 1 leaves it at 1, the inner
         * array goes to 2 and back to 1, and the outer endArray makes 0, which becomes -1 here; a
         * bare scalar at depth 0 goes straight to -1.
         */
        private void afterValue() {
            if (depth == 0) depth = -1;
        }
    }
}
