/*
 * Base of every chat websocket message: each instance carries a type string and a sequence number,
 * and toMap turns them into the JSON object that subclasses extend. Outgoing requests take their
 * sequence from issueSeq. Parsed messages take it from the incoming JSON, or use 0.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WMessage {
    public static final String TYPE_SYSTEM = "SYSTEM";
    public static final String TYPE_STREAM_CONTINUE = "STREAM_CONT";
    public static final String TYPE_STREAM_PAUSE = "STREAM_PAUSE";
    public static final String TYPE_STREAM_END = "STREAM_END";
    public static final String TYPE_TEXT = "TEXT";
    public static final String TYPE_TYPING = "TYPING";
    public static final String TYPE_LIKE = "LIKE";
    public static final String TYPE_PING = "ALIKE";
    public static final String TYPE_USER_BLOCKED = "USER_BLOCK";
    public static final String TYPE_MESSAGING_BLOCKED = "MSG_BLOCK";
    public static final String TYPE_ORIENTATION = "ORIENTATION";
    public static final String TYPE_KARAOKE_SONG = "KARAOKE_SONG";
    public static final String TYPE_SCR = "SCR";
    public final String type;
    /**
     * Not final, so it can be changed after construction, unlike type.
     */
    public int seq = 0;
    /**
     * One counter is shared by every subclass and thread. getAndIncrement is atomic, so concurrent
     * requests never get the same number.
     */
    private static final AtomicInteger sequences = new AtomicInteger();

    public WMessage(String type, int seq) {
        this.type = type;
        this.seq = seq;
    }

    /**
     * Subclasses call this first and then add their own fields, so type and seq are always
     * present. For example, seq 5 is written as the string "5", not the number 5.
     */
    public JSONObject toMap() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(Keys.TYPE, type);
        result.put(Keys.SEQUENCE, String.valueOf(seq));
        return result;
    }


    /**
     * Returns the value before incrementing, so the first number issued is 0, then 1, 2 and so on
     * for the life of the process.
     */
    public static int issueSeq() {
        return sequences.getAndIncrement();
    }


}
