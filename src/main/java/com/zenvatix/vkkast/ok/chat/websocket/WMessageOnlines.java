/*
 * Parses a count of online users. The sequence number is always 0.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageOnlines extends WMessageSystem {
    public final int onlines;

    public WMessageOnlines(int onlines) {
        super("ONLINES", 0);
        this.onlines = onlines;
    }

    public static WMessageOnlines fromJson(JSONObject jsonObject) {
        // A missing value becomes 0.
        int onlines = jsonObject.optInt(Keys.ONLINES);
        return new WMessageOnlines(onlines);
    }

}
