/*
 * Glide transformation that copies the source into a same-sized ARGB_8888 bitmap and blurs that
 * copy in place. The bitmap comes from the pool, or is newly allocated when the pool has none.
 * blurBitmap tries RenderScript first and falls back to the software BitmapRender.fastBlur. A
 * RenderScript failure clears a shared static flag, so every later call from any instance goes
 * straight to the software path.
 */
package com.zenvatix.vkkast.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public final class BitmapBlurTransformation extends BitmapTransformation {
    private final Context mContext;
    private final int mRadius;
    /**
     * Starts true on API 21 and up and is cleared after the first RenderScript failure; volatile
     * so other threads see the switch.
     */
    private static volatile boolean useRenderscript = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

    public BitmapBlurTransformation(Context context, int blurRadius) {
        super(context);
        mContext = context.getApplicationContext();
        mRadius = blurRadius;
    }

    @Override
    protected Bitmap transform(final BitmapPool pool, final Bitmap toTransform, final int outWidth,
                               final int outHeight) {
        final int width = toTransform.getWidth();
        final int height = toTransform.getHeight();
        final Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // The pool may return null; a fresh bitmap is then allocated at the source size.
        final Bitmap internalBitmap = bitmap != null ? bitmap : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(internalBitmap);
        final Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        // Drawn at the origin without scaling, so the result keeps the source's dimensions.
        canvas.drawBitmap(toTransform, 0F, 0F, paint);
        blurBitmap(mContext, internalBitmap, mRadius);
        return internalBitmap;
    }

    /**
     * Apply a blur to the given bitmap using method relevant to the
     * Android version in use.
     *
     * @param context     Context.
     * @param inputBitmap Input bitmap.
     * @param radius      Blur radius.
     */
    public static void blurBitmap(final Context context, final Bitmap inputBitmap, final int radius) {
        // Accepts 0 to 25 inclusive before either blur path runs; for example, 26 or -1 throws
        // here.
        if (radius > 25 || radius < 0) {
            throw new IllegalArgumentException("radius > 25 || radius < 0 : " + radius);
        }

        // Perform blur using renderscript if running on lollipop+
        boolean success = false;
        if (useRenderscript) {
            try {
                RSBlur.blur(context, inputBitmap, radius);
                success = true;
            } catch (final android.renderscript.RSRuntimeException e) {
                // Renderscript is unavailable; use the software blur from now on
                useRenderscript = false;
            }
        }

        // Also reached when RenderScript was disabled by an earlier failure.
        if (!success) {
            BitmapRender.fastBlur(inputBitmap, radius, new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight()), inputBitmap);
        }
    }

    @Override
    public String getId() {
        // The radius is part of the cache id, so bitmaps blurred with different radii are cached
        // separately.
        return "BitmapBlurTransformation(radius=" + mRadius + ")";
    }


}
