/*
 * Holds a post's parsed likes block and returns its count.
 */
package com.zenvatix.vkkast.vk.wallpost;

public class WallPost {
    private Likes likes;

    public int getLikesCount() {
        return likes.count;
    }

    private class Likes {
        int count;
        int user_likes;
    }
}
