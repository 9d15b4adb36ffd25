/*
 * Builds the outgoing login request with a fresh sequence number. It carries the token, a fixed
 * client type, an optional history size, the lite flag and a nested appData object with the app id
 * and version.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMessageLoginReq extends WMessageSystem {
    public final String loginToken;
    public final int historyCount;
    private final boolean lite;
    private final long appId;
    private final String appVersion;

    public WMessageLoginReq(String loginToken, int historyCount, boolean lite, long appId, String appVersion) {
        super("LOGIN", issueSeq());
        this.loginToken = loginToken;
        this.historyCount = historyCount;
        this.lite = lite;
        this.appId = appId;
        this.appVersion = appVersion;
    }

    @Override
    public JSONObject toMap() throws JSONException {
        JSONObject result = super.toMap();
        result.put(Keys.LOGIN_TOKEN, loginToken);
        // Always sends the same client type, whatever the caller passes.
        result.put(Keys.clientType, "STREAMER");
        // A value of 0 or less leaves historyCount out. For example, 20 is sent as "20".
        if (historyCount > 0) {
            result.put(Keys.HISTORY_COUNT, String.valueOf(historyCount));
        }
        // Sent as the string "true" or "false", not as a JSON boolean.
        result.put("lite", String.valueOf(lite));
        final JSONObject appData = new JSONObject();
        // appId stays a number here, unlike the string fields above.
        appData.put("appId", appId);
        appData.put("version", appVersion);
        result.put("appData", appData);
        return result;
    }
}
