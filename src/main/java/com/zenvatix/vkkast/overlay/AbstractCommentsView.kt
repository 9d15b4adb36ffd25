/*
 * Gives comment overlay views a FrameLayout base that implements ICommentsView. It declares the
 * three standard view constructors, so subclasses can be created in code or from XML layouts.
 */
package com.zenvatix.vkkast.overlay

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Base of the comments window; subclasses inflate their layout into it.
 */
abstract class AbstractCommentsView : FrameLayout, ICommentsView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
