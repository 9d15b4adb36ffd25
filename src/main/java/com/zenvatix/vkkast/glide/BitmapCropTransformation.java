/*
 * Glide transformation that scales the source uniformly until it covers a target size, then
 * centres it and crops whatever overflows. The target comes from the constructor, where 0 on
 * either axis means the source's own dimension on that axis.
 */
package com.zenvatix.vkkast.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Модифицированный CenterCrop который при необходимости растягивает во весь доступный контейнер,
 * с сохранением центра
 */
public class BitmapCropTransformation extends BitmapTransformation {
    private int mWidth;
    private int mHeight;

    /**
     * @param context - context
     * @param width - required width, if 0 - will take source width
     * @param height - required height, if 0 -  will take source height
     */
    public BitmapCropTransformation(Context context, int width, int height){
        super(context);
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int iWidth, int iHeight) {
        int width = (mWidth == 0)? source.getWidth() : mWidth;
        int height = (mHeight == 0)? source.getHeight() : mHeight;
        // A source with a null config falls back to ARGB_8888.
        Bitmap.Config bitmapConfig = (source.getConfig() != null)? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, bitmapConfig);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, bitmapConfig);
        }

        // The larger ratio makes both axes cover the target; for example, a 200x200 target from a
        // 400x100 source gives max(0.5, 2) = 2, which scales it to 800x200.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());

        float scaledWidth = scale * source.getWidth();
        float scaledHeight = scale * source.getHeight();

        // A negative offset splits the overflow evenly; in the example above, left = (200 - 800) /
        // 2 = -300, cutting 300px from each side.
        float left = (width - scaledWidth) / 2;
        float top = (height - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, null, targetRect, null);

        return result;
    }

    @Override
    public String getId() {
        // Both configured sizes go into the id, so different targets are cached separately.
        return "BitmapCropTransformation(width=" + mWidth + ", height=" + mHeight + ")";
    }
}
