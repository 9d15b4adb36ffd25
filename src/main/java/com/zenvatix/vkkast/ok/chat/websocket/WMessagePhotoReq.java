/*
 * Builds an outgoing SCR request with a fresh sequence number.
 */
package com.zenvatix.vkkast.ok.chat.websocket;

public class WMessagePhotoReq extends WMessageSystem {
    public WMessagePhotoReq() {
        super(TYPE_SCR, issueSeq());
    }

}
