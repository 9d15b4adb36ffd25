/*
 * Parses the server's reply to a login. It reads flat flags and counts, then three lists: text
 * history, orientation history and permissions. Each has its own failure rule. Bad history entries
 * are dropped one by one, and unknown permissions are skipped and logged when logging is on. For
 * orientations, the first non-object element ends parsing, and the entries already read are kept.
 * Song info is handed to WSongInfo.fromJson.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import android.util.Log;

import com.zenvatix.vkkast.ok.chat.player.WebSocketHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WMessageLogin extends WMessageSystem {

    public final String userId;
    public final boolean anonymous;
    public final boolean owner;
    public final boolean messagesBlocked;
    public final boolean userBlocked;
    public final int onlines;
    /**
     * Null when the reply has no history array. An empty array gives an empty list, so callers
     * must check for null.
     */
    public final List<WMessageText> history;
    /**
     * Never null. Each entry has fromLogin set to true.
     */
    public final List<WMessageOrientation> orientations;
    /**
     * Never null and not modifiable.
     */
    public final List<Permission> permissions;
    public final WSongInfo songInfo;

    public WMessageLogin(int seq, String userId, boolean anonymous, boolean owner, boolean messagesBlocked, boolean userBlocked, int onlines, List<WMessageText> history, List<WMessageOrientation> orientation, List<Permission> permissions, WSongInfo songInfo) {
        super("LOGIN", seq);
        this.userId = userId;
        this.anonymous = anonymous;
        this.owner = owner;
        this.messagesBlocked = messagesBlocked;
        this.userBlocked = userBlocked;
        this.onlines = onlines;
        this.history = history;
        this.orientations = orientation;
        this.permissions = permissions;
        this.songInfo = songInfo;
    }

    public enum Permission {
        DELETE_MESSAGES,
        BLOCK_CHAT,
        TEXT_BLOCKED_CHAT,
        BLOCK_USERS,
        SET_SLOW_MODE,
        WRITE_GROUP_MESSAGE
    }

    public static WMessageLogin fromJson(JSONObject jsonObject) {
        int seq = jsonObject.optInt(Keys.SEQUENCE);
        String userId = jsonObject.optString(Keys.USER_ID);
        // Each flag defaults to false, and onlines to 0, when absent.
        boolean anonymous = jsonObject.optBoolean(Keys.ANONYMOUS, false);
        boolean owner = jsonObject.optBoolean(Keys.OWNER, false);
        boolean messagesBlocked = jsonObject.optBoolean(Keys.MESSAGES_BLOCKED, false);
        boolean userBlocked = jsonObject.optBoolean(Keys.USER_BLOCKED, false);
        int onlines = jsonObject.optInt(Keys.ONLINES, 0);
        JSONArray jsonHistory = jsonObject.optJSONArray(Keys.HISTORY);
        // Left null on purpose, so an absent history stays different from an empty one.
        List<WMessageText> history = null;
        if (jsonHistory != null) {
            history = new ArrayList<>();
            for (int i = 0; i < jsonHistory.length(); i++) {
                // optJSONObject returns null for elements that are not objects, and the next line
                // then skips them.
                JSONObject record = jsonHistory.optJSONObject(i);

                // Entries that are not JSON objects or name no user are skipped.
                WMessageText text = record == null ? null : WMessageText.fromJson(record);
                if (text != null) {
                    history.add(text);
                }
            }
        }
        List<WMessageOrientation> orientations = parseOrientations(jsonObject);
        WSongInfo songInfo = WSongInfo.fromJson(jsonObject.optJSONObject(Keys.SONG_INFO));
        List<Permission> permissions = parsePermissions(jsonObject);
        return new WMessageLogin(seq, userId, anonymous, owner, messagesBlocked, userBlocked, onlines, history, orientations, permissions, songInfo);
    }

    /**
     * Matches each string with Enum.valueOf, which is exact and case-sensitive. For example,
     * ["BLOCK_CHAT","block_chat","X"] gives [BLOCK_CHAT]. The other two throw
     * IllegalArgumentException and are skipped.
     */
    private static List<Permission> parsePermissions(JSONObject jsonObject) {
        JSONArray perms = jsonObject.optJSONArray("permissions");
        if (perms != null) {
            final ArrayList<Permission> permissionsList = new ArrayList<>();
            for (int i = 0; i < perms.length(); i++) {
                // optString never returns null. A missing or empty element gives "", which valueOf
                // also rejects.
                String raw = perms.optString(i);
                try {
                    Permission permission = Permission.valueOf(raw);
                    permissionsList.add(permission);
                } catch (IllegalArgumentException e) {
                    if (WebSocketHelper.LOG_ENABLED) {
                        Log.e("streamer-chat", "unknown permission", e);
                    }
                }
            }
            // Wrapped so callers cannot add or remove entries.
            return Collections.unmodifiableList(permissionsList);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * getJSONObject throws on an element that is not an object. The catch is outside the loop, so
     * parsing stops there. For example, [obj, 5, obj] yields one entry.
     */
    private static List<WMessageOrientation> parseOrientations(JSONObject jsonObject) {
        List<WMessageOrientation> orientations = new ArrayList<>();

        try {
            JSONArray orientationHistoryJSON = jsonObject.optJSONArray("orientations");
            if (orientationHistoryJSON != null) {
                for (int i = 0; i < orientationHistoryJSON.length(); i++) {
                    // true marks these entries as coming from the login snapshot, not from a live
                    // orientation event.
                    orientations.add(WMessageOrientation.fromJson(orientationHistoryJSON.getJSONObject(i), true));
                }
            }
        } catch (JSONException e) {
            if (WebSocketHelper.LOG_ENABLED) {
                Log.e("streamer-chat", "err", e);
            }
        }

        // Never null. Empty when the key is absent or the first element fails.
        return orientations;
    }
}
