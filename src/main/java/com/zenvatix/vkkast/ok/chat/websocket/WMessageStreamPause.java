/*
 * Marks that the stream paused. The JSON body is ignored and the sequence number is 0.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageStreamPause extends WMessageSystem {
    /**
     * Private, so instances come only from fromJson.
     */
    private WMessageStreamPause() {
        super(WMessage.TYPE_STREAM_PAUSE, 0);
    }

    public static WMessageStreamPause fromJson(JSONObject jsonObject) {
        return new WMessageStreamPause();
    }

}
