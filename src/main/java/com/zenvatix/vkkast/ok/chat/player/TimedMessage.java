/*
 * Pairs a chat message with its playback time so lists of them sort by time.
 */
package com.zenvatix.vkkast.ok.chat.player;

import com.zenvatix.vkkast.ok.chat.websocket.WMessage;

public final class TimedMessage implements Comparable<TimedMessage> {
    public final long time;
    public final WMessage msg;

    public TimedMessage(long time, WMessage msg) {
        this.time = time;
        this.msg = msg;
    }

    @Override
    public int compareTo(TimedMessage o) {
        // Compares explicitly because the difference of two longs may not fit in an int.
        return time > o.time ? 1 : time < o.time ? -1 : 0;
    }
}
