/*
 * Parses a user connection event. It builds a WUser from the top-level userId plus the nested
 * userInfo object, and keeps the status string and owner flag. The is* methods compare that status
 * against three fixed values.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public final class WMessageConnection extends WMessageSystem {

    private static final String STATUS_CONNECT = "CONNECT";
    private static final String STATUS_DISCONNECT = "DISCONNECT";
    private static final String STATUS_CLOSED = "CLOSED";

    public final WUser user;
    public final String status;
    public final boolean owner;

    public WMessageConnection(String status, WUser user, boolean owner) {
        // Sequence is always 0, because the incoming seq is not read.
        super("CONNECT", 0);
        this.status = status;
        this.user = user;
        this.owner = owner;
    }

    public static WMessageConnection fromJson(JSONObject jsonObject) {
        WUser user = WUser.fromJson(jsonObject.optString(Keys.USER_ID), jsonObject.optJSONObject(Keys.USER));
        // A missing status counts as CONNECT, so an event without status reports isConnected true.
        String status = jsonObject.optString(Keys.STATUS, STATUS_CONNECT);
        boolean owner = jsonObject.optBoolean(Keys.OWNER);
        return new WMessageConnection(status, user, owner);
    }

    public boolean isConnected() {
        return STATUS_CONNECT.equals(status);
    }

    public boolean isDisconnected() {
        return STATUS_DISCONNECT.equals(status);
    }

    public boolean isClosed() {
        return STATUS_CLOSED.equals(status);
    }

    /**
     * CLOSED and any unrecognised status both return false.
     */
    public boolean isUserConnectionEvent() {
        return isConnected() || isDisconnected();
    }

}
