/*
 * Parses an incoming like event, with its sequence number and like count.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageLike extends WMessage {
    public final int count;

    public WMessageLike(int seq, int count) {
        super(WMessage.TYPE_LIKE, seq);
        this.count = count;
    }

    public static WMessage fromJson(JSONObject jsonObject) {
        int seq = jsonObject.optInt(Keys.SEQUENCE);
        // A missing count becomes 0.
        int count = jsonObject.optInt(Keys.COUNT);
        return new WMessageLike(seq, count);
    }


}
