/*
 * Parses an incoming SCR message, keeping only its sequence number.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public class WMessagePhoto extends WMessageSystem {
    public WMessagePhoto(int seq) {
        super(TYPE_SCR, seq);
    }

    public static WMessage fromJson(JSONObject jsonObject) {
        int seq = jsonObject.optInt(Keys.SEQUENCE);
        return new WMessagePhoto(seq);
    }

}
