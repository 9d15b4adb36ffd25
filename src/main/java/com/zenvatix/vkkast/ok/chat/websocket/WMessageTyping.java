/*
 * Inbound typing notice holding the sender's userId and an integer code. Missing fields become an
 * empty string and 0.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WMessageTyping extends WMessage {
	public final String userId;
	public final int code;

	public WMessageTyping(String userId, int code) {
		// seq comes from issueSeq, so any seq present in the incoming JSON is ignored.
		super("TYPING", issueSeq());
		this.userId = userId;
		this.code = code;
	}

	static public WMessageTyping fromJson(JSONObject json) {
		final String userId = json.optString("userId");
		final int code = json.optInt("code");
		return new WMessageTyping(userId, code);
	}
}
