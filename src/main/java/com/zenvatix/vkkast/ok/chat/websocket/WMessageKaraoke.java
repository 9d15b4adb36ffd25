/*
 * Builds an outgoing karaoke event. It is sent as a SYSTEM message whose systemType is
 * KARAOKE_SONG, and it carries the karaoke action, an optional song id and sts. Unlike most
 * requests here, it extends WMessage directly.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class WMessageKaraoke extends WMessage {

    public final String systemType;
    public final String karaokeType;
    public final long songId;
    public final long sts;

    /**
     * The first constructor is used when a song id is sent.
     */
    public WMessageKaraoke(String type, long id, long sts) {
        super(WMessage.TYPE_SYSTEM, issueSeq());
        systemType = WMessage.TYPE_KARAOKE_SONG;
        karaokeType = type;
        this.sts = sts;
        this.songId = id;
    }

    /**
     * Uses -1 as the marker for "no song", which toMap checks.
     */
    public WMessageKaraoke(String type, long sts) {
        super(WMessage.TYPE_SYSTEM, issueSeq());
        systemType = WMessage.TYPE_KARAOKE_SONG;
        karaokeType = type;
        this.sts = sts;
        this.songId = -1;
    }

    @Override
    public JSONObject toMap() throws JSONException {
        JSONObject result = super.toMap();

        result.put(Keys.KARAOKE_TYPE, karaokeType);
        // For example, id 42 adds "songId":42 as a number, while id -1 leaves the key out. A real
        // id of -1 could not be sent.
        if (songId!=-1) {
            result.put(Keys.SONG_ID, songId);
        }
        // sts is written as a string, although songId is a number.
        result.put(Keys.STS, String.valueOf(sts));
        // Written from the constant rather than the systemType field. Both hold the same value.
        result.put(Keys.SYSTEM_TYPE, WMessage.TYPE_KARAOKE_SONG);

        return result;
    }
}
