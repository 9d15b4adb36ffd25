/*
 * Builds an outgoing like with a fresh sequence number, the number of likes and sts.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMessageLikeReq extends WMessage {
    private final int count;
    private final long sts;

    public WMessageLikeReq(int count, long sts) {
        super(WMessage.TYPE_LIKE, issueSeq());
        this.count = count;
        this.sts = sts;
    }

    @Override
    public JSONObject toMap() throws JSONException {
        JSONObject result = super.toMap();
        // Both values are sent as strings, for example count 3 becomes "3".
        result.put(Keys.COUNT, String.valueOf(count));
        result.put(Keys.STS, String.valueOf(sts));
        return result;
    }
}
