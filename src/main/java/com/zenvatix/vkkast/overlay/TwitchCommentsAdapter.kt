/*
 * Variant of CommentsAdapter for a plainer row layout that shows only author and text. It reuses
 * the parent's newest-first list, insertion and per-author coloring, and replaces only holder
 * creation and binding.
 */
package com.zenvatix.vkkast.overlay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.logger.Logger
import com.zenvatix.vkkast.R
import com.zenvatix.vkkast.models.Comment

class TwitchCommentsAdapter(
    mContext: Context,
    messagesList: ArrayList<Comment> = arrayListOf()
) : CommentsAdapter(mContext, messagesList) {

    /**
     * The return type narrows the parent's, so callers get the specific holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TwitchChatViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_twitch_comment, parent, false)
        return TwitchChatViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Logger.e("ON BIND VIEW HOLDER!")
        val comment = commentsList[position]

        // The cast holds because this class's onCreateViewHolder creates every holder.
        val viewHolder = holder as TwitchChatViewHolder

        viewHolder.tvName.text = comment.author
        viewHolder.tvName.setTextColor(comment.color)
        viewHolder.tvMessage.text = comment.text

        // No attachment is loaded for these rows, so the image is hidden on every bind.
        viewHolder.ivAttachment.visibility = View.GONE
    }

    inner class TwitchChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAttachment: ImageView = itemView.findViewById(R.id.ivAttachment)
        val tvName: TextView = itemView.findViewById(R.id.tvUsername)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
    }
}
