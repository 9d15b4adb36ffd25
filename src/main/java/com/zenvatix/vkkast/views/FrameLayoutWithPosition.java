/*
 * A FrameLayout that carries an int position set by its owner. ProfileViewPageTransformerAdapter
 * reads it to work out how far each page sits from the scroll position; it is 0 until setPosition
 * is called.
 */
package com.zenvatix.vkkast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutWithPosition extends FrameLayout {

    private int position;

    public FrameLayoutWithPosition(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
