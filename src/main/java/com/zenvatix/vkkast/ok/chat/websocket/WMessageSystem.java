/*
 * Base for messages whose top-level type is "SYSTEM": the concrete kind is carried in a separate
 * systemType string. On the outbound side, toMap adds that string to the JSON. On the inbound
 * side, fromJson dispatches a parsed object to the matching message class's fromJson.
 * WReader.parseObj forwards "SYSTEM" objects here, so parsing is two-level: first on type, then on
 * systemType. A null result means the object was not turned into a message.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import android.text.TextUtils;
import android.util.Log;

import com.zenvatix.vkkast.ok.chat.player.WebSocketHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WMessageSystem extends WMessage {
	public static final String SYSTEM_TYPE_ONLINES = "ONLINES";
	public static final String SYSTEM_TYPE_KARAOKE_SONG = "KARAOKE_SONG";
	public static final String SYSTEM_TYPE_STREAM_END = "STREAM_END";
	public static final String SYSTEM_TYPE_CALL = "CALL";
	public static final String SYSTEM_TYPE_ERROR = "ERROR";
	public static final String SYSTEM_TYPE_PING = "ALIVE";
	public static final String SYSTEM_TYPE_MESSAGING_BLOCK = "MSG_BLOCK";
	public static final String SYSTEM_TYPE_LOGIN = "LOGIN";
	public static final String SYSTEM_TYPE_CONNECT = "CONNECT";
	public static final String SYSTEM_TYPE_NAMES = "NAMES";
	public static final String TYPE_STREAM_PAUSE = "STREAM_PAUSE";
	public static final String TYPE_STREAM_CONTINUE = "STREAM_CONT";
	public static final String SYSTEM_TYPE_USER_BLOCK = "USER_BLOCK";
	public static final String SYSTEM_TYPE_TYPING = "TYPING";

	public static final String TYPE_SCR = "SCR";

	/**
	 * Subtype sent and received as the "systemType" JSON field, for example "USER_BLOCK" or
	 * "ALIVE".
	 */
	public final String systemType;

	public WMessageSystem(String systemType, int seq) {
		super("SYSTEM", seq);
		this.systemType = systemType;
	}

	@Override
	public JSONObject toMap() throws JSONException {
		// Adds systemType on top of whatever the base class puts in the map, so subclasses calling
		// super.toMap get both.
		final JSONObject map = super.toMap();
		map.put("systemType", systemType);
		return map;
	}

	public static WMessage fromJson(JSONObject json) {
		// optString yields an empty string for a missing key, so a missing field and an empty
		// field both reach the null return below.
		final String systemType = json.optString("systemType");
		if (TextUtils.isEmpty(systemType)) {
			if (WebSocketHelper.LOG_ENABLED) {
				Log.e("streamer-chat", String.format("Empty systemType: %s", json));
			}
			return null;
		}
		// Each case delegates to one class's fromJson; "SCR" is matched through TYPE_SCR, the same
		// value WReader uses at top level.
		switch (systemType) {
			case SYSTEM_TYPE_ONLINES:
				return WMessageOnlines.fromJson(json);
			case SYSTEM_TYPE_KARAOKE_SONG:
				return WMessageKaraokeReq.fromJson(json);
			case TYPE_SCR:
				return WMessagePhoto.fromJson(json);
			case SYSTEM_TYPE_CALL:
				return WMessageCall.fromJson(json);
			case SYSTEM_TYPE_ERROR:
				return WMessageError.fromJson(json);
			case SYSTEM_TYPE_PING:
				return WMessagePing.fromJson(json);
			case SYSTEM_TYPE_LOGIN:
				return WMessageLogin.fromJson(json);
			case SYSTEM_TYPE_NAMES:
				return WMessageNamesRes.fromJson(json);
			case TYPE_STREAM_CONTINUE:
				return WMessageStreamContinue.fromJson(json);
			case TYPE_STREAM_PAUSE:
				return WMessageStreamPause.fromJson(json);
			case SYSTEM_TYPE_CONNECT:
				return WMessageConnection.fromJson(json);
			case SYSTEM_TYPE_USER_BLOCK:
				return WMessageUserBlockRes.fromJson(json);
			// Any other systemType returns null without logging, unlike the empty-field case
			// above.
			default:
				return null;
		}
	}
}
