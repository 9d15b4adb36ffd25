/*
 * Builds an outgoing stream-continue request with a fresh sequence number.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

public final class WMessageStreamContinueReq extends WMessageSystem {
    public WMessageStreamContinueReq() {
        super(WMessage.TYPE_STREAM_CONTINUE, issueSeq());
    }
}
