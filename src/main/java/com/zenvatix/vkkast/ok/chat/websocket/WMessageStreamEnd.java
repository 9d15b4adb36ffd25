/*
 * Marks that the stream ended. It ignores the JSON body and uses sequence 0.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

/**
 * Extends WMessage directly, not WMessageSystem like the pause and continue events.
 */
public final class WMessageStreamEnd extends WMessage {
    public WMessageStreamEnd() {
        super(WMessage.TYPE_STREAM_END, 0);
    }

    public static WMessageStreamEnd fromJson(JSONObject jsonObject) {
        return new WMessageStreamEnd();
    }


}
