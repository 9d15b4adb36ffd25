/*
 * Parses JSON with Gson into a list of items and reports the first item's view count, or 0 when
 * items is missing or empty.
 */
package com.zenvatix.vkkast.vk;

import com.google.gson.Gson;

import java.util.ArrayList;

public class JsonVideoResponse {

    private ArrayList<JsonVideo> items;

    public static JsonVideoResponse getResponse(String json) {
        return new Gson().fromJson(json, JsonVideoResponse.class);
    }

    public int getViews() {
        if (items == null || items.size() <= 0) {
            return 0;
        }
        return items.get(0).views;

    }

    private class JsonVideo {
        private int views;
    }

}
