/*
 * Gson model of a Twitch channel reply; Gson fills the fields by their SerializedName keys, and
 * code reads them only through the getters.
 */
package com.zenvatix.vkkast.twitch.api;

import com.google.gson.annotations.SerializedName;

/**
 * The channel answer of /kraken/channel and /kraken/channels/{id}. The stream key comes only with
 * the channel_read scope on /kraken/channel.
 */
public class ChannelInfo {
    /**
     * Gson matches JSON keys by the annotation values, not by field names, so a field can be
     * renamed freely, but changing an annotation value stops that key from being read.
     */
    @SerializedName("_id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("logo")
    private String logo;
    /**
     * Gson leaves this null when the reply has no stream_key.
     */
    @SerializedName("stream_key")
    private String streamKey;

    /**
     * Sent as text by the API; it holds a long.
     */
    public String getId() {
        return id;
    }

    /**
     * The lower-case login, also the IRC nick and channel.
     */
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogo() {
        return logo;
    }

    public String getStreamKey() {
        return streamKey;
    }
}
