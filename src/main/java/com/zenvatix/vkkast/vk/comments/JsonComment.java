/*
 * Holds one comment as Gson deserializes it from JSON, with the snake_case fields filled by name
 * and exposed through plain getters. The nested types describe attachments, where a sticker
 * carries image URLs in three sizes.
 */
package com.zenvatix.vkkast.vk.comments;

import java.util.ArrayList;

public class JsonComment {

    private String text;
    private ArrayList<Attachment> attachments;
    private long date;
    private long from_id;

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public long getFromId() {
        return from_id;
    }

    public long getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    /**
     * JsonCommentsResponse reads only the first attachment, and reads its sticker only when the
     * type equals "sticker", ignoring case.
     */
    public class Attachment {
        private String type;
        private Sticker sticker;

        public String getType() {
            return type;
        }

        public Sticker getSticker() {
            return sticker;
        }
    }

    public class Sticker {
        private String photo_64;
        private String photo_128;
        private String photo_256;

        public String getSmall() {
            return photo_64;
        }

        public String getMedium() {
            return photo_128;
        }

        public String getBig() {
            return photo_256;
        }

    }

}
