/*
 * Callbacks for each kind of chat event, each receiving the concrete parsed message type. Both the
 * live WebSocketHelper and the archive-driven RecordedMessagesHelper take an implementation and
 * wrap it in a MessagesListenerAdapter, which receives every parsed message.
 */
package com.zenvatix.vkkast.ok.chat.player;

import com.zenvatix.vkkast.ok.chat.websocket.WMessageCall;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageConnection;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageKaraokeReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLike;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLogin;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageMessagingBlocked;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageNamesRes;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageOnlines;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageOrientation;
import com.zenvatix.vkkast.ok.chat.websocket.WMessagePhoto;
import com.zenvatix.vkkast.ok.chat.websocket.WMessagePing;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamContinue;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamEnd;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamPause;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageText;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageTyping;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageUserBlocked;

/**
 * Package-private, so only code in this package can implement or hold it.
 */
interface SocketHelperListener {
    void onStreamContinue(WMessageStreamContinue message);

    void onStreamPause(WMessageStreamPause message);

    void onStreamScr(WMessagePhoto message);

    void onConnectionMessageReceived(WMessageConnection message);

    void onOnlineCountReceived(WMessageOnlines message);

    void onViewersReceived(WMessageNamesRes message);

    void onUserTyping(WMessageTyping message);

    void onTextMessageReceived(WMessageText message);

    void onCall(WMessageCall message);

    void onKaraokeSongMessageReceived(WMessageKaraokeReq message);

    void onPing(WMessagePing message);

    void onUserBlocked(WMessageUserBlocked userBlocked);

    void onLoginReceived(WMessageLogin message);

    /**
     * During archive playback, the like messages passed to the adapter are the timed groups built
     * by RecordedMessagesHelper, so one archived like entry can become several smaller counts.
     */
    void onLikeReceived(WMessageLike likeCount);

    void onCommentingBlocked(WMessageMessagingBlocked blocked);

    void onStreamEnded(WMessageStreamEnd message);

    void onOrientation(WMessageOrientation message);
}
