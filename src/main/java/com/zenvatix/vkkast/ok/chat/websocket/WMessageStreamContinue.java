/*
 * Marks that the stream continued. The JSON body is ignored and the sequence number is 0.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageStreamContinue extends WMessageSystem {
    /**
     * Private, so instances come only from fromJson.
     */
    private WMessageStreamContinue() {
        super(WMessage.TYPE_STREAM_CONTINUE, 0);
    }

    public static WMessageStreamContinue fromJson(JSONObject jsonObject) {
        return new WMessageStreamContinue();
    }

}
