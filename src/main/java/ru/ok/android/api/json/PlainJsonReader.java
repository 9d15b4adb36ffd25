/*
 * Reads JSON text from a Reader as a stream of tokens, with a JsonIterator for lexing and a stack
 * of integer states, described on the stack field, for the current nesting. peek() caches the
 * token computed by next(), which also consumes the ',' or ':' that the state demands before it.
 * Each consuming method checks the cached token, updates the top state, clears the cache and
 * advances the iterator. afterValue() moves the enclosing state on once a whole value is read, and
 * close() fails unless the root value was finished.
 */
package ru.ok.android.api.json;

import java.io.IOException;
import java.io.Reader;

import ru.ok.android.api.util.SimpleIntStack;

/**
 * Reader of plain JSON.
 *
 */
public class PlainJsonReader extends AbstractJsonReader {

    /**
     * States:
     *
     * 0 - initial before value
     * 1 - final state: after root value
     *
     * 2 - before first array element
     * 3 - before next array element
     *
     * 4 - before first object attr
     * 5 - before object value
     * 6 - before next object attr
     */
    private final SimpleIntStack stack = new SimpleIntStack();
    private final JsonIterator iter;
    /**
     * -1 means no token is cached; it equals no JsonToken constant, since END_DOCUMENT is 0 and
     * the others are character codes.
     */
    private int token = -1;

    public PlainJsonReader(Reader reader) {
        iter = new JsonIterator(reader);
        stack.push(0); // push initial state
    }

    @Override
    public int peek() throws IOException, JsonSyntaxException {
        // The cache keeps repeated peek() calls from running next() again, which would try to skip
        // a second separator.
        int _token = token;
        if (_token != -1) return _token;
        return token = next();
    }

    private int next() throws IOException, JsonSyntaxException {
        JsonIterator i = iter;
        final int state = stack.peek();
        final int next = i.whatsNext();
        switch (state) {
            case 0:
                // At the root an immediate end of input is an error, so an empty document is
                // rejected.
                if (next == 0) throw JsonSyntaxException.unexpectedToken(next);
                break;
            case 1:
                if (next == 0) return JsonToken.END_DOCUMENT;
                break;
            case 2:
                // For "[1,2]": after beginArray the state is 2 and '1' is read with no comma;
                // afterValue sets 3, so the next peek skips ',' before reading '2'.
                if (next == ']') return JsonToken.END_ARRAY;
                break;
            case 3:
                if (next == ']') return JsonToken.END_ARRAY;
                i.expectSkipNext(',');
                break;
            case 4:
                if (next == '}') return JsonToken.END_OBJECT;
                break;
            case 5:
                i.expectSkipNext(':');
                break;
            case 6:
                if (next == '}') return JsonToken.END_OBJECT;
                i.expectSkipNext(',');
                break;
        }

        final int token = i.whatsNext();
        switch (token) {
            case '{':
            case '[':
            case JsonToken.NULL:
            case JsonToken.BOOLEAN:
            case '1':
                return token;
            case '"':
                // A quote is a NAME only where an attribute key is expected (states 4 and 6);
                // after ':' in state 5 it is a STRING.
                return state == 4 || state == 6 ? JsonToken.NAME : JsonToken.STRING;
            default:
                throw JsonSyntaxException.unexpectedToken(token);
        }
    }

    @Override
    public void beginArray() throws IOException, JsonSyntaxException {
        if (peek() != JsonToken.BEGIN_ARRAY) {
            throw new IllegalStateException("Not at array begin");
        }
        stack.push(2);
        token = -1;
        iter.skipNext(); // skip '['
    }

    @Override
    public void endArray() throws IOException, JsonSyntaxException {
        if (peek() != JsonToken.END_ARRAY) {
            throw new IllegalStateException("Not at array end");
        }
        // The array level is popped first so that afterValue advances the parent, for example from
        // 5 to 6, and clears the cached token.
        stack.pop();
        afterValue();
        iter.skipNext(); // skip ']'
    }

    @Override
    public void beginObject() throws IOException, JsonSyntaxException {
        if (peek() != JsonToken.BEGIN_OBJECT) {
            throw new IllegalStateException("Not at object begin");
        }
        stack.push(4);
        token = -1;
        iter.skipNext(); // skip '{'
    }

    @Override
    public void endObject() throws IOException, JsonSyntaxException {
        if (peek() != JsonToken.END_OBJECT) {
            throw new IllegalStateException("Not at object end");
        }
        stack.pop();
        afterValue();
        iter.skipNext(); // skip '}'
    }

    @Override
    public String name() throws IOException, JsonSyntaxException {
        if (peek() != JsonToken.NAME) {
            throw new IllegalStateException("Not at name");
        }
        // Replacing 4 or 6 with 5 makes the next peek demand ':' before the value.
        stack.popPush(5);
        token = -1;
        return iter.nextUnquotedString();
    }

    @Override
    public String stringValue() throws IOException, JsonSyntaxException {
        if (peek() != JsonToken.STRING) {
            throw new IllegalStateException("Not at string");
        }
        afterValue();
        return iter.nextUnquotedString();
    }

    /**
     * Moves the top state past a consumed value: root 0 becomes 1, array 2 or 3 becomes 3, and
     * object value 5 becomes 6.
     */
    private void afterValue() {
        switch (stack.peek()) {
            case 0: stack.popPush(1); break;
            case 1: /* do nothing */ break;
            case 2: case 3: stack.popPush(3); break;
            // States 4 and 6 await a name or '}', so consuming a value there raises
            // AssertionError.
            case 4: case 6: throw new AssertionError();
            case 5: stack.popPush(6); break;
            default: throw new AssertionError();
        }
        token = -1;
    }

    @Override
    protected String jsonScalarValue() throws IOException, JsonSyntaxException {
        afterValue();
        return iter.next();
    }

    @Override
    public void skipValue() throws IOException, JsonSyntaxException {
        // peek() consumes the ',' or ':' before the value.
        peek();
        // No token check is made here; the state moves on before the iterator skips the whole
        // value.
        afterValue();
        JsonWalker.skipValue(iter);
    }

    public void close() throws IOException {
        iter.close();
        // The iterator is closed before the check, so it is closed even when the root value was
        // left unfinished.
        if (stack.peek() != /* final state */ 1) {
            throw new IllegalStateException();
        }
    }

    @Override
    public CharSequence jsonValue() throws IOException, JsonSyntaxException {
        final int token = peek();
        switch (token) {
            default: throw new IllegalStateException("Not at value");
            case JsonToken.NULL: case JsonToken.BOOLEAN:
            case JsonToken.NUMBER:
            case JsonToken.STRING:
                afterValue();
                return iter.next();
            case JsonToken.BEGIN_OBJECT:
            case JsonToken.BEGIN_ARRAY:
                break;
        }
        // Containers are copied token by token into the builder by JsonWalker; scalars above
        // return the iterator's raw token text instead.
        afterValue();
        final StringBuilder app = new StringBuilder();
        JsonWalker.stepValue(iter, app);
        return app.toString();
    }
}
