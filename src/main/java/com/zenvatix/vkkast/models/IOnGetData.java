/*
 * Callback contract receiving a like count, a viewer count and batches of new comments.
 */
package com.zenvatix.vkkast.models;

import java.util.ArrayList;

public interface IOnGetData {
    void onGetLikes(int likes);
    void onGetViewers(int viewers);
    void onGetNewComments(ArrayList<Comment> comments);
}
