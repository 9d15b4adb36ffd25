/*
 * Builds an outgoing ping with a fresh sequence number. Only type and seq are sent.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public class WMessagePingReq extends WMessage {
    public WMessagePingReq() {
        super(TYPE_PING, issueSeq());
    }

    /**
     * Only delegates, so the output is exactly WMessage's type and seq.
     */
    @Override
    public JSONObject toMap() throws JSONException {
        return super.toMap();
    }
}
