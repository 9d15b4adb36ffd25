/*
 * Turns an outbound message into its JSON request string via toMap, rethrowing any JSONException
 * unchecked.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WWriter {
	public static String toRequest(WMessage msg) {
		final JSONObject obj;
		try {
			obj = msg.toMap();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return obj.toString();
	}
}
