/*
 * Outbound request to block or unblock a user. It is a SYSTEM message of subtype USER_BLOCK
 * carrying the userId and the block flag.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class WMessageUserBlockReq extends WMessageSystem {
	private final String userId;
	private final boolean block;

	public WMessageUserBlockReq(String userId, boolean block) {
		super(SYSTEM_TYPE_USER_BLOCK, issueSeq());
		this.userId = userId;
		this.block = block;
	}

	@Override
	public JSONObject toMap() throws JSONException {
		final JSONObject map = super.toMap();
		map.put("userId", userId);
		// String.valueOf sends "true" or "false" as a string, not a JSON boolean.
		map.put("block", String.valueOf(block));
		return map;
	}
}
