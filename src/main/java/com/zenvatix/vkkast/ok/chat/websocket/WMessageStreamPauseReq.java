/*
 * Builds an outgoing stream-pause request with a fresh sequence number.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

public final class WMessageStreamPauseReq extends WMessageSystem {
    public WMessageStreamPauseReq() {
        super(WMessage.TYPE_STREAM_PAUSE, issueSeq());
    }
}
