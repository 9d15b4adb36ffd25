/*
 * Builds an outgoing request to turn chat messaging block on or off, with a fresh sequence number.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMessageMessagingBlockReq extends WMessageSystem {
    private final boolean block;

    public WMessageMessagingBlockReq(boolean block) {
        super(WMessage.TYPE_MESSAGING_BLOCKED, issueSeq());
        this.block = block;
    }

    @Override
    public JSONObject toMap() throws JSONException {
        JSONObject result = super.toMap();
        // Written as the string "true" or "false". The matching incoming message reads the same
        // key with optBoolean.
        result.put(Keys.BLOCK, String.valueOf(block));
        return result;
    }
}
