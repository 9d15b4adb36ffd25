/*
 * Backs a RecyclerView of chat comments kept newest first: every add inserts at index 0 and
 * notifies the matching range. Before a comment is stored it gets a text color. The color is
 * picked at random from ten color resources the first time its author appears and is reused
 * afterwards from a per-author map. Binding fills in the name, the text, an oval white-bordered
 * avatar and an optional attachment image loaded with Picasso. Either image view is hidden when
 * its URL is null or empty.
 */
package com.zenvatix.vkkast.overlay

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.zenvatix.vkkast.R
import com.zenvatix.vkkast.models.Comment
import com.squareup.picasso.Picasso
import java.util.HashMap
import java.util.Random

open class CommentsAdapter(
        val mContext: Context,
        messagesList: ArrayList<Comment> = arrayListOf()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the list passed to the constructor itself rather than a copy, and new comments are
     * inserted into it.
     */
    var commentsList: ArrayList<Comment> = messagesList
    private val usersColors: HashMap<String, Int> = HashMap()

    init {
        // Comments handed to the constructor are colored like added ones.
        for (comment in commentsList) comment.color = getUserColor(comment.author)
    }

    companion object {
        private val colors = intArrayOf(
                R.color.mesage_color1,
                R.color.mesage_color2,
                R.color.mesage_color3,
                R.color.mesage_color4,
                R.color.mesage_color5,
                R.color.mesage_color6,
                R.color.mesage_color7,
                R.color.mesage_color8,
                R.color.mesage_color9,
                R.color.mesage_color10
        )
    }

    private fun getColor(): Int {
        return mContext.resources.getColor(colors[Random().nextInt(colors.size)])
    }

    /**
     * The batch keeps its own order ahead of older items: with the list [x] and a batch [a, b],
     * the result is [a, b, x], and items 0 and 1 are reported as inserted.
     */
    fun addMessages(newComments: ArrayList<Comment>) {
        for (comment in newComments) {
            comment.color = getUserColor(comment.author)
        }
        commentsList.addAll(0, newComments)
        notifyItemRangeInserted(0, newComments.size)
    }

    fun addMessage(comment: Comment) {
        comment.color = getUserColor(comment.author)
        commentsList.add(0, comment)
        notifyItemInserted(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val comment = commentsList[position]

        // The cast assumes rows come from this class's onCreateViewHolder, so a subclass creating
        // other holders must also override this method.
        val viewHolder = holder as ChatViewHolder
        viewHolder.tvName.text = comment.author
        viewHolder.tvName.setTextColor(comment.color)
        viewHolder.tvMessage.text = comment.text

        val transformation =
                RoundedTransformationBuilder().oval(true).borderColor(Color.WHITE).build()

        // A null or empty avatar shows the placeholder and hides the image view; visibility is
        // set in both branches because recycled rows keep the state of the previous comment.
        if (comment.avatar == null || comment.avatar!!.isEmpty()) {
            viewHolder.ivAvatar
                    .setImageResource(R.drawable.pic_avatar_placeholder_big)
            viewHolder.ivAvatar.visibility = View.GONE
        } else {
            viewHolder.ivAvatar.visibility = View.VISIBLE
            Picasso.with(mContext).load(comment.avatar).fit()
                    .centerCrop()
                    .transform(transformation).into(viewHolder.ivAvatar)
        }

        // Attachment visibility is likewise reset on every bind, so a reused row drops an earlier
        // photo.
        if(comment.attachmentPhotoUrl != null && !comment.attachmentPhotoUrl.equals("")) {
            viewHolder.ivAttachment.visibility = View.VISIBLE
            Picasso.with(mContext).load(comment.attachmentPhotoUrl).fit()
                    .into(viewHolder.ivAttachment)
        } else{
            viewHolder.ivAttachment.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return commentsList.size
    }

    // Each author keeps the same randomly chosen color
    private fun getUserColor(userName: String): Int {
        // For example, the first comment by one author draws a color and stores it; later comments
        // by that author get the stored value, while two authors may still draw the same color.
        return if (usersColors.containsKey(userName)) {
            usersColors[userName]!!
        } else {
            val color = getColor()
            usersColors[userName] = color
            color
        }
    }

    inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivChatAvatar)
        val ivAttachment: ImageView = itemView.findViewById(R.id.ivAttachment)
        val tvName: TextView = itemView.findViewById(R.id.tvUsername)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
    }
}
