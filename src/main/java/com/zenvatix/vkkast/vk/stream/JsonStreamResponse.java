/*
 * Maps a JSON stream-creation response through Gson into fields for a video id, a post id and a
 * stream whose url and key are joined into one address.
 */
package com.zenvatix.vkkast.vk.stream;

import com.google.gson.Gson;

public class JsonStreamResponse {
    private long video_id;
    private Stream stream;
    private long post_id;

    public long getVideoId() {
        return video_id;
    }

    public String getFullUrl() {
        return stream.url + "/" + stream.key;
    }

    public long getPostId() {
        return post_id;
    }

    public static JsonStreamResponse getResponse(String json) {
        return new Gson().fromJson(json, JsonStreamResponse.class);
    }

    private class Stream {
        private String key;
        private String url;
    }
}
