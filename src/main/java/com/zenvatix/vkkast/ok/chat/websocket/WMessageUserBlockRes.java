/*
 * Reply to a USER_BLOCK system request, produced by WMessageSystem.fromJson when systemType is
 * USER_BLOCK.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageUserBlockRes extends WMessageSystem {
	public final boolean success;

	public WMessageUserBlockRes(int seq, boolean success) {
		super(SYSTEM_TYPE_USER_BLOCK, seq);
		this.success = success;
	}

	public static WMessageUserBlockRes fromJson(JSONObject json) {
		// seq is taken from the reply itself, unlike the request classes that call issueSeq.
		final int seq = json.optInt("seq");
		// A missing success field reads as false.
		final boolean success = json.optBoolean("success");
		return new WMessageUserBlockRes(seq, success);
	}
}
