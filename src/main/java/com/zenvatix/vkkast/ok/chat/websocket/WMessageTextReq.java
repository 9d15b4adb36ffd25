/*
 * Outbound text request. Each instance takes a seq from issueSeq and a uuid from a shared counter.
 * toMap sends text, uuid and sts.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMessageTextReq extends WMessage {
	/**
	 * Shared across all instances; getAndIncrement hands out 0, 1, 2… without duplicates, even
	 * across threads.
	 */
	static private final AtomicInteger uuids = new AtomicInteger();

	public final String text;
	public final String uuid;
	public final long sts;

	public WMessageTextReq(String text, long sts) {
		super("TEXT", issueSeq());
		this.text = text;
		this.sts = sts;
		uuid = String.valueOf(uuids.getAndIncrement());
	}

	@Override
	public JSONObject toMap() throws JSONException {
		final JSONObject map = super.toMap();
		map.put("text", text);
		map.put("uuid", uuid);
		// sts goes out as a JSON string rather than a number, e.g. 42L becomes "42".
		map.put("sts", String.valueOf(sts));
		return map;
	}
}
