/*
 * Parses a comments response with Gson and turns it into display Comment objects. Authors from the
 * profiles and groups lists are indexed by id, each item is matched to its author through from_id,
 * and the finished list is reversed before it is returned.
 */
package com.zenvatix.vkkast.vk.comments;

import com.google.gson.Gson;
import com.zenvatix.vkkast.models.Comment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class JsonCommentsResponse {
    private ArrayList<JsonComment> items;

    private ArrayList<JsonUser> profiles;
    private ArrayList<JsonGroup> groups;

    private int count;

    /**
     * Returns 0 when items was absent from the JSON, and otherwise the number of parsed items.
     */
    public int getCount() {
        if (items == null){
            return 0;
        } else {
            return items.size();
        }
    }

    public static JsonCommentsResponse getResponse(String json) {
        return new Gson().fromJson(json, JsonCommentsResponse.class);
    }

    public static ArrayList<Comment> getComments(JsonCommentsResponse response) {
        ArrayList<Comment> comments = new ArrayList<>();

        if (response.items == null) {
            return comments;
        }

        // Authors keyed by id; groups are stored under negative ids
        HashMap<Long, JsonUser> users = new HashMap<>();

        for (JsonUser user : response.profiles){
            users.put(user.getId(), user);
        }

        // convertToUser carries the negated id, so a group with id 42 is stored under -42 and is
        // found only for a from_id of -42.
        for (JsonGroup group : response.groups){
            users.put(group.getId(), group.convertToUser());
        }

        for (JsonComment c : response.items){
            JsonUser user = users.get(c.getFromId());
            // Empty strings mean no sticker, and both stay empty unless the first attachment is a
            // sticker.
            String mediumStickerUrl = "";
            String smallStickerUrl = "";
            if(c.getAttachments() != null && c.getAttachments().size() > 0 && c.getAttachments().get(0).getType().equalsIgnoreCase("sticker")){
                mediumStickerUrl = c.getAttachments().get(0).getSticker().getMedium();
                smallStickerUrl = c.getAttachments().get(0).getSticker().getSmall();
            }
            // An author missing from both lists gives an empty name and a null avatar URL instead
            // of an error.
            Comment comment = new Comment(c.getText(), user != null ? user.getFullName() : "", user != null ? user.getPhoto50() : null, c.getDate(), mediumStickerUrl, smallStickerUrl);
            comments.add(comment);
        }

        // Reverses the item order, so items [a, b, c] come back as [c, b, a].
        Collections.reverse(comments);
        return comments;
    }
}
