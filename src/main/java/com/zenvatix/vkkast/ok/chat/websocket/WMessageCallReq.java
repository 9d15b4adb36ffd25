/*
 * Builds an outgoing CALL message with a fresh sequence number. It nests the call action under
 * data.type and puts the target user at the top-level userId. That is the same layout
 * WMessageCall.fromJson reads.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public class WMessageCallReq extends WMessageSystem {

    /**
     * These three values match the "accept", "reject" and "alive" cases in WMessageCall.parseType.
     */
    public static final String ACCEPT = "accept";
    public static final String REJECT = "reject";
    public static final String PING = "alive";
    /**
     * Hides the inherited WMessage.type. The inherited field stays "CALL", and this one holds the
     * action written inside data.
     */
    final String type;
    final String uid;

    public WMessageCallReq(String type,String uid) {
        super("CALL", issueSeq());
        this.type = type;
        this.uid = uid;
    }

    @Override
    public JSONObject toMap() throws JSONException {
        JSONObject result = super.toMap();
        JSONObject data = new JSONObject();
        data.put("type", type);
        result.put("data", data);
        result.put("userId", uid);
        return result;
    }
}
