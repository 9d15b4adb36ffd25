/*
 * Percent-encodes bytes as they pass to the wrapped stream. Letters, digits and -_.~ pass through
 * unchanged, and every other byte becomes % followed by two uppercase hex digits.
 */
package ru.ok.android.api.http;

import java.io.IOException;
import java.io.OutputStream;

import ru.ok.android.api.io.Hex;

final class UrlEncoderOutputStream extends OutputStream {

    private final OutputStream out;

    public UrlEncoderOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (unreserved(oneByte)) {
            out.write(oneByte);
            return;
        }
        writeReserved(out, oneByte);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        OutputStream out = this.out;
        int position = offset;
        // Unreserved bytes collect as a run from backlogOffset to position and go out in one bulk
        // write, flushed before each encoded byte and once at the end; "a b" writes "a", then %20,
        // then "b".
        int endOffset = offset + count;
        int backlogOffset = position;
        while (position < endOffset) {
            // Java bytes are signed, so values above 0x7F turn negative, never match the
            // unreserved ranges and are always encoded.
            byte oneByte = buffer[position];
            if (unreserved(oneByte)) {
                ++position;
            } else {
                if (position > backlogOffset) {
                    out.write(buffer, backlogOffset, position - backlogOffset);
                }
                writeReserved(out, oneByte);
                // The next run starts just past the encoded byte.
                backlogOffset = ++position;
            }
        }
        if (backlogOffset < endOffset) {
            out.write(buffer, backlogOffset, endOffset - backlogOffset);
        }
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    private static void writeReserved(OutputStream out, int oneByte) throws IOException {
        out.write('%');
        Hex.writeHexByteUpperCase(out, oneByte);
    }

    private static boolean unreserved(int oneByte) {
        // a - z
        return (oneByte >= 0x61 && oneByte <= 0x7A)
                // A - Z
                || (oneByte >= 0x41 && oneByte <= 0x5A)
                // 0 - 9
                || (oneByte >= 0x30 && oneByte <= 0x39)
                // -_.~
                || oneByte == '-' || oneByte == '_' || oneByte == '.' || oneByte == '~';
    }

}
