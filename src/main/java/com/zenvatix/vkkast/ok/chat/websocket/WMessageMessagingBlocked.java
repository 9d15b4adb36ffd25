/*
 * Parses the server's notice of whether chat messaging is blocked.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageMessagingBlocked  extends WMessage {
    public final boolean blocked;

    public WMessageMessagingBlocked(boolean blocked) {
        // Sequence is always 0.
        super(WMessage.TYPE_MESSAGING_BLOCKED, 0);
        this.blocked = blocked;
    }

    public static WMessageMessagingBlocked fromJson(JSONObject jsonObject) {
        // A missing key means not blocked.
        boolean blocked = jsonObject.optBoolean(Keys.BLOCK, false);
        return new WMessageMessagingBlocked(blocked);
    }

}
