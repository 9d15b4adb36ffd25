/*
 * Outbound typing notification. It is a SYSTEM message with systemType "TYPING" whose code field
 * is the TypingType's value, sent as a string.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import com.zenvatix.vkkast.ok.chat.websocket.typing.TypingType;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMessageTypingReq extends WMessageSystem {
	public final TypingType typingType;

	public WMessageTypingReq(TypingType typingType) {
		super("TYPING", issueSeq());
		this.typingType = typingType;
	}

	@Override
	public JSONObject toMap() throws JSONException {
		final JSONObject map = super.toMap();
		// typingType must be non-null here, or toMap throws NullPointerException.
		map.put("code", String.valueOf(typingType.getValue()));
		return map;
	}
}
