/*
 * Draws the top drawable over the placeholder with an alpha that rises from 0 to 255 over
 * fadeDuration milliseconds, timed from construction, and requests a redraw every frame until that
 * time is up. On the first draw after the fade ends, it hands the placeholder to the listener
 * exactly once and drops its reference. From then on it draws only the top drawable. Bounds set on
 * this drawable are copied to both inner drawables.
 */
package com.zenvatix.vkkast.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Fades the top drawable in over the placeholder, then releases the placeholder to the listener.
 */

public class CrossFadeDrawable extends Drawable {

    private final Drawable topBitmap;
    private final long fadeDuration;
    /**
     * The clock starts when the object is built, not at the first draw, so a drawable first drawn
     * after fadeDuration has passed shows no fade at all.
     */
    private final long startTimeMillis;
    private boolean animating;
    private Drawable placeholder;
    private final Listener listener;

    public CrossFadeDrawable(Drawable topBitmap, Drawable placeholder, Listener listener, int fadeDuration) {
        this.topBitmap = topBitmap;
        this.placeholder = placeholder;
        this.listener = listener;
        this.animating = true;
        this.startTimeMillis = SystemClock.uptimeMillis();
        this.fadeDuration = fadeDuration;
    }


    @Override
    public void draw(Canvas canvas) {
        if (!animating) {
            drawTopBitmap(canvas);
        } else {
            long deltaMs = SystemClock.uptimeMillis() - startTimeMillis;
            // For example, with fadeDuration 300 and 150 ms elapsed, progress is 0.5 and the top
            // layer is drawn at alpha (int)(255 * 0.5) = 127.
            float progressCompleted = deltaMs / (float) fadeDuration;
            if (progressCompleted >= 1f) {
                animating = false;
                if (placeholder != null) {
                    // The listener is called only while the placeholder is still held, and the
                    // field is cleared straight after, so it receives the placeholder once; a null
                    // listener would throw here.
                    listener.placeholderReleased(placeholder);
                    placeholder = null;
                }
                drawTopBitmap(canvas);
            } else {
                drawPlaceholder(canvas);
                topBitmap.setAlpha((int) (255 * progressCompleted));
                drawTopBitmap(canvas);
                // The alpha is reset to full after each partial draw so that later draws, and
                // anyone else drawing the object returned by getTopBitmap, see it opaque.
                topBitmap.setAlpha(255);
                // Schedules the next frame; without it the fade would stop partway until something
                // else redrew the view.
                invalidateSelf();
            }
        }
    }

    private void drawPlaceholder(Canvas canvas) {
        if (placeholder == null) return;
        placeholder.draw(canvas);
    }

    private void drawTopBitmap(Canvas canvas) {
        topBitmap.draw(canvas);
    }


    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent because, during the fade, the top layer is drawn with partial
        // alpha over the placeholder.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (placeholder != null) {
            placeholder.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        topBitmap.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);

    }


    public interface Listener {
        void placeholderReleased(Drawable drawable);
    }



    public Drawable getTopBitmap() {
        return topBitmap;
    }

    private final Rect tmpRect = new Rect();
}
