/*
 * Cycles a queue of comments through an on-screen overlay, showing each one for two seconds. Two
 * Handler callbacks alternate: commentsRunnable renders the head of the queue, or hides the
 * overlay when the queue is empty, and schedules queueRunnable two seconds later. queueRunnable
 * then drops the comment just shown and posts commentsRunnable again. start() begins this loop and
 * stop() cancels whichever step is pending. The loop keeps polling every two seconds while the
 * queue is empty.
 */
package com.zenvatix.vkkast.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.models.Comment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class HudController {

    public TextView tvHudUserName;
    public TextView tvHudMessage;
    public ImageView ivSticker;
    public LinearLayout HUD;

    /**
     * When false, comments still advance through the queue, but the overlay is never made visible.
     */
    private boolean needToShow = true;
    /**
     * Set only after a comment has been rendered, so queueRunnable removes a comment only once it
     * has been shown. A pass over an empty queue clears it.
     */
    private boolean isNeedToDelete = false;
    /**
     * Maps author name to the chosen color, so each author keeps the same color for the lifetime
     * of this controller.
     */
    private HashMap<String, Integer> usersColors = new HashMap<>();
    private ArrayList<Comment> commentsQueue = new ArrayList<>();

    /**
     * No-argument Handlers bind to the looper of the thread that constructs them, so the
     * controller must be built on a looper thread, normally the UI thread that owns these views.
     */
    Handler commentsHandler = new Handler();
    Handler queueHandler = new Handler();

    private Runnable queueRunnable;
    private Runnable commentsRunnable;

    private static final int[] colors = {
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
    };
    private static final int SHOW_POST_TIME = 2 * 1000;

    public void setNeedToShow(boolean needToShow) {
        if (!needToShow) {
            HUD.setVisibility(View.GONE);
        }
        this.needToShow = needToShow;
    }

    public void addCommentsToQueue(ArrayList<Comment> comments) {
        // Reverses the caller's list in place before appending, so the last element of the given
        // list is shown first.
        Collections.reverse(comments);
        commentsQueue.addAll(comments);
    }

    public void addComment(Comment comment) {
        commentsQueue.add(comment);
    }

    public boolean isNeedToShow() {
        return needToShow;
    }

    public HudController(Context context, LinearLayout HUD, TextView tvHudUserName, TextView tvHudMessage, ImageView ivSticker) {
        this.HUD = HUD;
        this.tvHudUserName = tvHudUserName;
        this.tvHudMessage = tvHudMessage;
        this.ivSticker = ivSticker;



        queueRunnable = () -> {
            //Drop the comment that has just been shown
            if (!commentsQueue.isEmpty() && isNeedToDelete) {
                commentsQueue.remove(0);
            }
            commentsHandler.post(commentsRunnable);
        };

        commentsRunnable = () -> {
            if (!commentsQueue.isEmpty()) {
                isNeedToDelete = true;
                Comment comment = commentsQueue.get(0);

                if (isNeedToShow()) {
                    HUD.setVisibility(View.VISIBLE);
                }

                tvHudUserName.setText(crop(comment.getAuthor(), 20));
                tvHudUserName.setTextColor(getUserColor(comment.getAuthor(), context));
                tvHudMessage.setText(crop(comment.getText(), 60));
                // A non-empty photo URL switches the overlay to sticker mode: the message text is
                // hidden and Picasso loads the image fitted to the view.
                if (comment.getAttachmentPhotoUrlSmall() != null && !comment.getAttachmentPhotoUrlSmall().equalsIgnoreCase("")) {
                    tvHudMessage.setVisibility(View.GONE);
                    ivSticker.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(comment.getAttachmentPhotoUrlSmall()).fit().into(ivSticker);
                } else {
                    tvHudMessage.setVisibility(View.VISIBLE);
                    ivSticker.setVisibility(View.GONE);
                }
            } else {
                isNeedToDelete = false;
                HUD.setVisibility(View.GONE);
            }
            // Rescheduled on every pass, including empty ones, so the loop never ends on its own
            // and only stop() breaks it.
            queueHandler.postDelayed(queueRunnable, SHOW_POST_TIME);
        };
    }

    public void start() {
        commentsHandler.post(commentsRunnable);
    }

    public void stop() {
        commentsHandler.removeCallbacks(commentsRunnable);
        queueHandler.removeCallbacks(queueRunnable);
    }

    private String crop(String text, int lenght) {
        // Cropped text is exactly lenght characters long. For example, a 25-character name with
        // lenght 20 becomes its first 17 characters plus "...".
        if (text.length() > lenght) {
            return text.substring(0, lenght - 3) + "...";
        } else {
            return text;
        }
    }

    private int getColor(Context context) {
        Resources resources = context.getResources();
        // Picks one of the ten palette colors at random, so two authors may end up with the same
        // color.
        return resources.getColor(colors[new Random().nextInt(colors.length)]);
    }

    private int getUserColor(String userName, Context context) {
        if (usersColors.containsKey(userName)) {
            return usersColors.get(userName);
        } else {
            int color = getColor(context);
            usersColors.put(userName, color);
            return color;
        }
    }


}
