/*
 * Builds an outgoing NAMES request that carries only its type and a fresh sequence number.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

public final class WMessageNamesReq extends WMessageSystem {
    public WMessageNamesReq() {
        super("NAMES", issueSeq());
    }

}
