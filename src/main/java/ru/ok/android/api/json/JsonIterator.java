/*
 * Reads JSON text from a Reader through a 1024-char buffer and hands it out one token at a time.
 * whatsNext only peeks, and callers then consume with expectSkipNext, skipNext, next or
 * nextUnquotedString. next returns scalars as their raw JSON text, while nextUnquotedString
 * decodes escapes. Structural characters are consumed only by the two skip methods, so objects and
 * arrays are driven from outside, as JsonWalker does.
 */
package ru.ok.android.api.json;

import java.io.IOException;
import java.io.Reader;

/**
 * JSON lexer. whatsNext skips whitespace and tells what comes next without consuming it:
 * a structural character, '"' for a string, 'n' for null, 'b' for true or false, '1' for a
 * number, 0 at end of input; any other character is returned as it is.
 */
public final class JsonIterator {

    private final Reader reader;
    private final char[] buffer = new char[1024];
    /**
     * Unread characters are buffer[position..limit). When position equals limit, the buffer must
     * be refilled before the next peek.
     */
    private int position;
    private int limit;

    public JsonIterator(Reader reader) {
        this.reader = reader;
    }

    public int whatsNext() throws IOException {
        while (true) {
            int c = peekChar();
            switch (c) {
                case -1:
                    return JsonToken.END_DOCUMENT;
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    // Whitespace is consumed here, so after whatsNext returns, position sits on
                    // the character it reported.
                    position++;
                    break;
                case 't':
                case 'f':
                    return JsonToken.BOOLEAN;
                case '-':
                    return JsonToken.NUMBER;
                default:
                    // The default branch returns the character itself, which is how '"', 'n',
                    // structural characters and stray characters are reported; the callers decide
                    // which ones are errors.
                    return c >= '0' && c <= '9' ? JsonToken.NUMBER : c;
            }
        }
    }

    /**
     * Consumes the next character, which must be c.
     */
    public void expectSkipNext(char c) throws IOException {
        int next = whatsNext();
        if (next != c) {
            throw JsonSyntaxException.unexpectedToken(next);
        }
        // whatsNext left position on that character in the buffer, so one increment consumes it.
        position++;
    }

    /**
     * Consumes the next non-whitespace character.
     */
    public void skipNext() throws IOException {
        if (whatsNext() == JsonToken.END_DOCUMENT) {
            throw JsonSyntaxException.unexpectedToken(JsonToken.END_DOCUMENT);
        }
        // It does not check which character it skips; JsonWalker calls it right after whatsNext
        // has shown a comma or a bracket.
        position++;
    }

    /**
     * Reads a quoted string and returns its unescaped content.
     */
    public String nextUnquotedString() throws IOException {
        expectSkipNext('"');
        StringBuilder out = new StringBuilder();
        readStringRest(out, false);
        return out.toString();
    }

    /**
     * Reads one scalar and returns its JSON text: a string with its quotes and escapes, a number,
     * true, false or null.
     */
    public String next() throws IOException {
        int next = whatsNext();
        switch (next) {
            case JsonToken.STRING:
                // The opening quote is stepped over and re-added by hand, and raw mode appends the
                // closing one, so the result keeps both quotes.
                position++;
                StringBuilder out = new StringBuilder().append('"');
                readStringRest(out, true);
                return out.toString();
            case JsonToken.NULL:
                return literal("null");
            case JsonToken.BOOLEAN:
                // The first letter, still unread, picks the word, and literal then checks every
                // letter. "tru" at end of input fails in readChar as an unexpected end, and "trux"
                // fails with "Expected true".
                return literal(peekChar() == 't' ? "true" : "false");
            case JsonToken.NUMBER:
                return number();
            default:
                throw JsonSyntaxException.unexpectedToken(next);
        }
    }

    public void close() throws IOException {
        reader.close();
    }

    private int peekChar() throws IOException {
        if (position == limit) {
            int count = reader.read(buffer, 0, buffer.length);
            position = 0;
            // A read of -1 at end of stream leaves limit 0, so position equals limit again; every
            // later peek asks the reader once more and returns -1.
            limit = Math.max(count, 0);
            if (count <= 0) {
                return -1;
            }
        }
        return buffer[position];
    }

    private int readChar() throws IOException {
        int c = peekChar();
        if (c == -1) {
            // Unlike peekChar, end of input is an error here, because every caller is in the
            // middle of a token.
            throw JsonSyntaxException.unexpectedToken(JsonToken.END_DOCUMENT);
        }
        position++;
        return c;
    }

    /**
     * Reads after the opening quote up to and including the closing one. In raw mode the text is
     * copied as written (with the closing quote), otherwise escapes are decoded.
     */
    private void readStringRest(StringBuilder out, boolean raw) throws IOException {
        while (true) {
            int c = readChar();
            if (c == '"') {
                if (raw) out.append('"');
                return;
            }
            // Raw characters below 0x20, such as a literal newline, must appear escaped in a JSON
            // string.
            if (c < 0x20) {
                throw new JsonSyntaxException("Unescaped control character in string");
            }
            if (c != '\\') {
                out.append((char) c);
                continue;
            }
            int e = readChar();
            // In raw mode the backslash and the escape letter are copied before the switch, and
            // decoded is worked out but dropped at the end.
            if (raw) out.append('\\').append((char) e);
            char decoded;
            switch (e) {
                case '"':
                case '\\':
                case '/':
                    decoded = (char) e;
                    break;
                case 'b':
                    decoded = '\b';
                    break;
                case 'f':
                    decoded = '\f';
                    break;
                case 'n':
                    decoded = '\n';
                    break;
                case 'r':
                    decoded = '\r';
                    break;
                case 't':
                    decoded = '\t';
                    break;
                case 'u':
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int h = readChar();
                        int digit = Character.digit(h, 16);
                        if (digit < 0) {
                            throw new JsonSyntaxException("Bad \\u escape in string");
                        }
                        if (raw) out.append((char) h);
                        code = code * 16 + digit;
                    }
                    decoded = (char) code;
                    break;
                default:
                    throw new JsonSyntaxException("Bad escape \\" + (char) e + " in string");
            }
            if (!raw) out.append(decoded);
        }
    }

    private String literal(String word) throws IOException {
        for (int i = 0; i < word.length(); i++) {
            if (readChar() != word.charAt(i)) {
                throw new JsonSyntaxException("Expected " + word);
            }
        }
        return word;
    }

    private String number() throws IOException {
        StringBuilder out = new StringBuilder();
        // Follows the JSON number grammar: an optional minus, a lone 0 or a run of digits, an
        // optional fraction, and an optional exponent with an optional sign. It stops at the first
        // character that doesn't fit and leaves it unread, so "-12.5e+3," returns "-12.5e+3" with
        // the comma still pending.
        if (peekChar() == '-') {
            out.append((char) readChar());
        }
        // After a leading 0 no more integer digits are read, so for "012" this returns "0" and the
        // caller meets '1' next.
        if (peekChar() == '0') {
            out.append((char) readChar());
        } else {
            digits(out);
        }
        if (peekChar() == '.') {
            out.append((char) readChar());
            digits(out);
        }
        // At end of input peekChar gives -1, which matches none of these checks, so a number that
        // ends the document finishes normally.
        if (peekChar() == 'e' || peekChar() == 'E') {
            out.append((char) readChar());
            if (peekChar() == '+' || peekChar() == '-') {
                out.append((char) readChar());
            }
            digits(out);
        }
        return out.toString();
    }

    /**
     * Reads one or more digits.
     */
    private void digits(StringBuilder out) throws IOException {
        int start = out.length();
        while (peekChar() >= '0' && peekChar() <= '9') {
            out.append((char) readChar());
        }
        // Requiring at least one digit rejects "-", "1." and "1e"; the message shows the text read
        // so far, such as "Malformed number 1.".
        if (out.length() == start) {
            throw new JsonSyntaxException("Malformed number " + out);
        }
    }

}
