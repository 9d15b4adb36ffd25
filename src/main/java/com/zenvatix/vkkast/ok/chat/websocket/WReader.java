/*
 * Entry point for inbound socket text. parse turns a raw string into a JSONObject, and parseObj
 * switches on its type field to the matching message class's fromJson. SYSTEM objects go one level
 * further to WMessageSystem.fromJson, which switches on systemType. Malformed JSON, a missing
 * type, an unknown type, or a fromJson that rejects the object all yield null. Logging happens
 * only when WebSocketHelper.LOG_ENABLED is set.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import android.text.TextUtils;
import android.util.Log;

import com.zenvatix.vkkast.ok.chat.player.WebSocketHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class WReader {
	public static WMessage parse(String msg) {
		// The JSONException from malformed text is caught here, so callers only ever see a message
		// or null.
		try {
			return parseObj(new JSONObject(msg));
		} catch (JSONException e) {
			if (WebSocketHelper.LOG_ENABLED) {
				Log.e("streamer-chat", String.format("Failed to parse response: %s", msg), e);
			}
			return null;
		}
	}

	public static WMessage parseObj(JSONObject obj) {
		// optString returns an empty string for a missing key, so absent and blank types are
		// rejected alike.
		final String type = obj.optString("type");
		if (TextUtils.isEmpty(type)) {
			if (WebSocketHelper.LOG_ENABLED) {
				Log.e("streamer-chat", String.format("type field is absent: %s", obj));
			}
			return null;
		}
		switch (type) {
			case "TEXT":
				return WMessageText.fromJson(obj);
			case "SCR":
				return WMessagePhoto.fromJson(obj);
			case "LIKE":
				return WMessageLike.fromJson(obj);
			// Parsed by WMessagePing, the same class WMessageSystem uses for the ALIVE subtype.
			case "ALIKE":
				return WMessagePing.fromJson(obj);
			// Only this branch leads to the second-level dispatch on systemType.
			case "SYSTEM":
				return WMessageSystem.fromJson(obj);
			case "USER_BLOCK":
				return WMessageUserBlocked.fromJson(obj);
			case "STREAM_END":
				return WMessageStreamEnd.fromJson(obj);
			case "KARAOKE_SONG":
				return WMessageKaraokeReq.fromJson(obj);
			case "MSG_BLOCK":
				return WMessageMessagingBlocked.fromJson(obj);
			case "TYPING":
				return WMessageTyping.fromJson(obj);
			case "STREAM_CONT":
				return WMessageStreamContinue.fromJson(obj);
			case "ORIENTATION":
				return WMessageOrientation.fromJson(obj, false);
			case "STREAM_PAUSE":
				return WMessageStreamPause.fromJson(obj);
			// An unrecognised type is logged (when enabled) and returned as null rather than
			// thrown.
			default:
				if (WebSocketHelper.LOG_ENABLED) {
					Log.e("streamer-chat", String.format("Type %s doesn't recognized: %s", type, obj));
				}
				return null;
		}
	}
}
