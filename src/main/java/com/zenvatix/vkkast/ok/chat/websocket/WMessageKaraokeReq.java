/*
 * Carries a karaoke action (START or STOP), optional song details and sts. It can be built
 * directly, through the stop shortcut, or by fromJson. Its inherited type is always KARAOKE_SONG,
 * while the type read from JSON goes into its own field.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import org.json.JSONObject;

public class WMessageKaraokeReq extends WMessageSystem {

    public static final String KARAOKE_TYPE_START = "START";
    public static final String KARAOKE_TYPE_STOP = "STOP";

    /**
     * Hides the inherited WMessage.type. This field holds the type from JSON, and the inherited
     * one is KARAOKE_SONG.
     */
    public final String type;
    public final String karaokeType;
    public final WSongInfo songInfo;
    public final long sts;

    /**
     * A stop has no song info and sts 0.
     */
    public static WMessageKaraokeReq getStopMessage() {
        return new WMessageKaraokeReq(WMessage.TYPE_SYSTEM,KARAOKE_TYPE_STOP,null,0);
    }

    public WMessageKaraokeReq(String type, String karaokeType, WSongInfo info, long sts) {
        // Even a parsed message draws a new number from the shared counter here. The incoming seq
        // is never read.
        super(WMessage.TYPE_KARAOKE_SONG, issueSeq());
        this.type = type;
        this.karaokeType = karaokeType;
        songInfo = info;
        this.sts = sts;

    }

    public static WMessageKaraokeReq fromJson(JSONObject jsonObject) {
        String type = jsonObject.optString(Keys.TYPE);
        String karaokeType = jsonObject.optString(Keys.KARAOKE_TYPE);
        // When songInfo is absent, null is passed on to WSongInfo.fromJson.
        WSongInfo info =  WSongInfo.fromJson(jsonObject.optJSONObject(Keys.SONG_INFO));
        long sts = jsonObject.optLong(Keys.STS);
        return new WMessageKaraokeReq(type,karaokeType,info,sts);
    }


}
