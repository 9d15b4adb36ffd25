/*
 * Turns bytes into hexadecimal characters, either written one byte at a time to a stream or built
 * into a whole string.
 */
package ru.ok.android.api.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hexadecimal digits of bytes.
 */
public final class Hex {

    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();
    private static final char[] LOWER = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * Writes the two uppercase hex digits of the low 8 bits of b.
     */
    public static void writeHexByteUpperCase(OutputStream out, int b) throws IOException {
        // Only the low byte counts: for b = 0x1A7, (b >> 4) & 0xF is 0xA and b & 0xF is 7, giving
        // "A7".
        out.write(UPPER[(b >> 4) & 0xF]);
        out.write(UPPER[b & 0xF]);
    }

    /**
     * Two lowercase hex digits per byte.
     */
    public static String toHexLowerCase(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes the sign extension of negative bytes: byte 0xFF is -1, -1 >> 4 is
            // still -1, and & 0xF gives 15, so the pair is "ff".
            chars[i * 2] = LOWER[(bytes[i] >> 4) & 0xF];
            chars[i * 2 + 1] = LOWER[bytes[i] & 0xF];
        }
        return new String(chars);
    }

}
