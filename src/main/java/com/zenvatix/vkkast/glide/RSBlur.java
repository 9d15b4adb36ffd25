/*
 * Runs RenderScript's intrinsic Gaussian blur over a bitmap in place. The bitmap is wrapped as an
 * input allocation, blurred into a same-typed output allocation, and then copied back into the
 * same bitmap.
 */
package com.zenvatix.vkkast.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public final class RSBlur {

    /**
     * Apply Gaussian Blur to Bitmap.
     *
     * @param context     Context.
     * @param inputBitmap Input bitmap.
     * @param radius      Blur radius.
     * @throws RSRuntimeException
     */
    public static void blur(final Context context, final Bitmap inputBitmap, final int radius) throws RSRuntimeException {

        // Null until created, so the finally block only destroys what was actually built.
        RenderScript rs = null;
        ScriptIntrinsicBlur blurScript = null;

        try {
            rs = RenderScript.create(context);
            final Allocation input = Allocation.createFromBitmap(rs, inputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            final Allocation output = Allocation.createTyped(rs, input.getType());

            // U8_4 means four 8-bit channels per pixel, which matches ARGB_8888 bitmaps.
            blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blurScript.setInput(input);
            blurScript.setRadius(radius);
            blurScript.forEach(output);
            output.copyTo(inputBitmap);
        } finally {
            if (blurScript != null) {
                blurScript.destroy();
            }
            if (rs != null) {
                rs.destroy();
            }
        }
    }
}
