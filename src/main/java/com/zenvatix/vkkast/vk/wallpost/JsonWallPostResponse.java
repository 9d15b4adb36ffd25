/*
 * Parses a JSON list of wall posts with Gson and reports the like count of the first post.
 */
package com.zenvatix.vkkast.vk.wallpost;

import com.google.gson.Gson;

import java.util.ArrayList;

public class JsonWallPostResponse {
    private ArrayList<WallPost> response;

    public static JsonWallPostResponse getResponse(String json) {
        return new Gson().fromJson(json, JsonWallPostResponse.class);
    }

    public int getLikesCount() {
        // An empty list yields 0, and only the first post is read.
        return response.size() != 0 ? response.get(0).getLikesCount() : 0;
    }
}
