/*
 * Parses an incoming ping, whose wire type is "ALIKE", keeping its sequence number.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public class WMessagePing extends WMessage {

    public WMessagePing(int seq) {
        super(TYPE_PING, seq);
    }

    public static WMessage fromJson(JSONObject jsonObject) {
        int seq = jsonObject.optInt(Keys.SEQUENCE);
        return new WMessagePing(seq);
    }

}
