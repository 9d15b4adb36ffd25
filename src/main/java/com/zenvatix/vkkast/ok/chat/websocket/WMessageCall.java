/*
 * Parses an incoming CALL message. The sequence number and userId come from the top level, while
 * the call action, key and server come from a nested "data" object. The action string is mapped to
 * CallType by exact, case-sensitive match, and any other value becomes Unknown.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public class WMessageCall extends WMessageSystem {

    /**
     * Stays Unknown when the message arrives without a data object.
     */
    public CallType callType = CallType.Unknown;

    public WMessageCall(int seq) {
        super("CALL", seq);
    }

    public enum CallType {Accept, Reject, Call, ONLINE, OFFLINE, Hangup, alive, Unknown };

    public String key;
    public String url;

    public String uid;

    /**
     * The type parameter fills callType. The message type itself is always "CALL".
     */
    public WMessageCall(int seq,WMessageCall.CallType type,String key,String url,String uid) {
        super("CALL", seq);
        this.key = key;
        this.url = url;
        callType = type;
        this.uid = uid;
    }

    public static WMessage fromJson(JSONObject jsonObject) {
        int seq = jsonObject.optInt(Keys.SEQUENCE);
        JSONObject data = jsonObject.optJSONObject("data");
        // uid is read from the top level, outside the data object.
        String uid = jsonObject.optString("userId");
        if(data!=null) {
            String typeStr = data.optString("type");
            CallType  type = parseType(typeStr);
            String key = data.optString("key");
            // The "server" field is stored in url.
            String url = data.optString("server");
            return new WMessageCall(seq,type,key,url,uid);
        }
        // Without data, key, url and uid stay null and callType stays Unknown, even if userId was
        // present.
        return new WMessageCall(seq);
    }

    private static CallType parseType(String val) {

        // optString returns "" for a missing key, so the switch never gets null. Matching is
        // case-sensitive and mixes cases: "ONLINE" gives ONLINE, but "online" or "Accept" fall
        // through to Unknown.
        switch (val) {
            case "accept":
                return CallType.Accept;
            case "reject":
                return CallType.Reject;
            case "call":
                return CallType.Call;
            case "ONLINE":
                return CallType.ONLINE;
            case "OFFLINE":
                return CallType.OFFLINE;
            case "hangup":
                return CallType.Hangup;
            case "alive":
                return CallType.alive;
        }
        return CallType.Unknown;
    }
    /**
     * seq is not included in this text.
     */
    @Override
    public String toString() {
        return "WMessageCall{" +
                "key='" + key + '\'' +
                ", url='" + url + '\'' +
                ", callType=" + callType +
                ", uid='" + uid + '\'' +
                '}';
    }
}
