/*
 * Blurs a rectangle of a bitmap in plain Java. fastBlur copies the region into an int array, runs
 * blurPass once along rows and once along columns through a temporary array, and writes the result
 * back. The step arguments decide whether blurPass walks rows or columns.
 */
package com.zenvatix.vkkast.glide;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** Software rendering helpers for bitmaps, used where RenderScript is unavailable. */
final class BitmapRender {

    private BitmapRender() {
    }

    /**
     * Box-blurs the area {@code rect} of {@code src} with the given radius (one horizontal and one
     * vertical pass) and writes it to the same area of {@code dst}; src and dst may be one bitmap.
     */
    static void fastBlur(Bitmap src, int radius, Rect rect, Bitmap dst) {
        final int w = rect.width();
        final int h = rect.height();
        // An empty or inverted rect returns at once, so no zero-length array reaches getPixels.
        if (w <= 0 || h <= 0) {
            return;
        }
        final int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, rect.left, rect.top, w, h);
        // A radius of zero or less skips both passes and writes the pixels back unchanged.
        if (radius > 0) {
            final int[] tmp = new int[w * h];
            // Row pass: step 1 moves along a row and lineStep w jumps to the next row. The column
            // pass swaps length with lines and the two steps, so base + i*step walks down a
            // column.
            blurPass(pixels, tmp, w, h, radius, 1, w);
            blurPass(tmp, pixels, h, w, radius, w, 1);
        }
        dst.setPixels(pixels, 0, w, rect.left, rect.top, w, h);
    }

    /** Averages each line of {@code in} over a window of 2*radius+1 pixels, clamped at the edges. */
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            final int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Near the edges the window is cut to the region, and n counts only the pixels
                // inside it. For example, radius 2 at i=0 averages pixels 0 to 2 with n=3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    final int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Each channel sum is at most 255*n. Integer division rounds each average down
                // before the channels are packed back into ARGB.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
