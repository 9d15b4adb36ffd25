/*
 * Holds a server error reply: its sequence number, an error value and a human-readable message,
 * each read with defaults when absent.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageError extends WMessageSystem {
    public final String error;
    public final String message;

    public WMessageError(int seq, String error, String message) {
        super("ERROR", seq);
        this.error = error;
        this.message = message;
    }



    /**
     * Missing fields give seq 0 and empty strings, never null.
     */
    public static WMessageError fromJson(JSONObject jsonObject) {
        int seq = jsonObject.optInt(Keys.SEQUENCE);
        String error = jsonObject.optString(Keys.ERROR);
        String message = jsonObject.optString(Keys.MESSAGE);
        return new WMessageError(seq, error, message);
    }

    @Override
    public String toString() {
        return "WMessageError{" +
          "seq=" + seq +
          '\'' +
          "error='" + error + '\'' +
          ", message='" + message + '\'' +
          '}';
    }

}
