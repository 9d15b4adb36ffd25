/*
 * Gson model for a chat-properties response, holding the list read from the web_socket_servers
 * field.
 */
package com.zenvatix.vkkast.twitch.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatSettings {

    @SerializedName("web_socket_servers")
    private ArrayList<String> wsServers;

    public ArrayList<String> getWSServers() {
        return wsServers;
    }

    /**
     * Returns the first listed server, or null when the list is absent or empty.
     */
    public String getServer() {
        if (wsServers == null || wsServers.size() == 0) {
            return null;
        }
        return wsServers.get(0);
    }
}
