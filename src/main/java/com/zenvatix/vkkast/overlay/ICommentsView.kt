/*
 * Contract for a comments panel: adding one or many comments, and listening to header touches and
 * close clicks.
 */
package com.zenvatix.vkkast.overlay

import android.view.View
import com.zenvatix.vkkast.models.Comment

interface ICommentsView {

    fun addComment(comment: Comment, isOverlayVisible: Boolean)
    fun addComments(comments: ArrayList<Comment>, isOverlayVisible: Boolean)
    fun setHeaderTouchListener(listener: View.OnTouchListener)
    fun onCloseClickListener(listener: View.OnClickListener)
}
