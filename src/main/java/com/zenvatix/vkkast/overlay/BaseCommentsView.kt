/*
 * Hosts a scrolling comment list inside a view that inflates its own layout and wires a
 * CommentsAdapter to that list. Every constructor inflates first and only then initializes views,
 * because the lookups by id need the inflated children. New comments go to the top of the adapter
 * and the empty-state placeholder is hidden. The list jumps to the top unless it reports a scroll
 * while visible. Header touches and close clicks are forwarded to listeners supplied by the
 * caller.
 */
package com.zenvatix.vkkast.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenvatix.vkkast.R
import com.zenvatix.vkkast.models.Comment
import com.zenvatix.vkkast.utils.CommentsRecyclerView

@SuppressLint("ViewConstructor")
open class BaseCommentsView : AbstractCommentsView {

    /**
     * Assigned in initAdapter during construction; reading it before then throws.
     */
    lateinit var commentsAdapter: CommentsAdapter

    constructor(context: Context) : super(context) {
        inflateLayout(context)
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout(context)
        initializeViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateLayout(context)
        initializeViews()
    }

    private fun initializeViews() {
        initAdapter()
        findViewById<CommentsRecyclerView>(R.id.lvComments).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this.context)
            adapter = commentsAdapter
        }
    }

    /**
     * Runs from the constructors, so an override must assign commentsAdapter and cannot rely on
     * its own class's property initializers having run yet.
     */
    protected open fun initAdapter() {
        commentsAdapter = CommentsAdapter(context)
    }

    override fun setHeaderTouchListener(listener: View.OnTouchListener) {
        findViewById<TextView>(R.id.tvCommentsHeader).setOnTouchListener(listener)
    }

    /**
     * Passing this as root attaches the inflated children directly to this view.
     */
    protected fun inflateLayout(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.layout_comments_container,
            this
        )
    }

    override fun addComment(
        comment: Comment,
        isOverlayVisible: Boolean
    ) {
        findViewById<LinearLayout>(R.id.ivCommentsPlaceholder).visibility = View.GONE
        commentsAdapter.addMessage(comment)
        // Keep the newest comment in view unless the user has scrolled away
        if (!findViewById<CommentsRecyclerView>(R.id.lvComments).wasScrolledWhileVisible()) {
            findViewById<CommentsRecyclerView>(R.id.lvComments).scrollToPosition(0)
        }
    }

    override fun addComments(
        comments: ArrayList<Comment>,
        isOverlayVisible: Boolean
    ) {
        // An empty batch changes nothing, so the placeholder stays visible.
        if (comments.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.ivCommentsPlaceholder).visibility = View.GONE
            commentsAdapter.addMessages(comments)
            if (!findViewById<CommentsRecyclerView>(R.id.lvComments).wasScrolledWhileVisible()) {
                findViewById<CommentsRecyclerView>(R.id.lvComments).scrollToPosition(0)
            }
        }
    }

    override fun onCloseClickListener(listener: View.OnClickListener) {
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(listener)
    }
}
