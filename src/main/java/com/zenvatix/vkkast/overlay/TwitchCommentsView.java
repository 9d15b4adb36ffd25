/*
 * A BaseControlView subclass that forwards the three standard view constructors to its parent and
 * defines setupCommentsList with an empty body.
 */
package com.zenvatix.vkkast.overlay;

import android.content.Context;
import android.util.AttributeSet;

public class TwitchCommentsView extends BaseControlView {

    public TwitchCommentsView(Context context) {
        super(context);
    }

    public TwitchCommentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitchCommentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void setupCommentsList() {
    }
}
