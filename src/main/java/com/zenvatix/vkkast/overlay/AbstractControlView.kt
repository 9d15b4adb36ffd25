/*
 * Gives control-panel overlays a FrameLayout base that implements IControlView, with the three
 * standard view constructors. It also makes each panel report through canBeHidden whether it may
 * be hidden at the moment.
 */
package com.zenvatix.vkkast.overlay

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Base of the control panel window. Panels are stacked in a FrameLayout and swapped in place.
 */
abstract class AbstractControlView : FrameLayout, IControlView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * False while the panel on screen must stay visible (loading, finished, rating).
     */
    abstract fun canBeHidden(): Boolean
}
