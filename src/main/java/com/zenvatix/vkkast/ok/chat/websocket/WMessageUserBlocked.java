/*
 * Inbound top-level USER_BLOCK message carrying one block flag. seq is fixed at 0, and a missing
 * block field reads as false.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageUserBlocked extends WMessage {
	public final boolean blocked;

	public WMessageUserBlocked(boolean blocked) {
		super("USER_BLOCK", 0);
		this.blocked = blocked;
	}

	public static WMessageUserBlocked fromJson(JSONObject json) {
		final boolean blocked = json.optBoolean("block", false);
		return new WMessageUserBlocked(blocked);
	}
}
