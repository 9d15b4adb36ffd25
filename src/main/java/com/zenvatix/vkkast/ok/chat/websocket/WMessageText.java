/*
 * Inbound chat text message. fromJson reads seq and text, and builds the sender from userId plus
 * the userInfo object. It drops the whole message when WUser.fromJson yields no user.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class WMessageText extends WMessage {
	public final WUser user;
	public final String text;
	// Mutable and starts false; nothing in this class sets it afterwards.
	public boolean blocked;

	public WMessageText(int seq, String text, WUser user) {
		super("TEXT", seq);
		this.text = text;
		this.user = user;
		this.blocked = false;
	}

	public static WMessageText fromJson(JSONObject json) {
		// A missing seq reads as 0 and missing text as an empty string.
		final int seq = json.optInt("seq");
		final String text = json.optString("text");
		final WUser user = WUser.fromJson(
			json.optString("userId"),
			json.optJSONObject("userInfo"));
		if (user == null) {
			return null;
		}
		return new WMessageText(seq, text, user);
	}
}
