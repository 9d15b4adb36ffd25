/*
 * Routes chat websocket messages to a SocketHelperListener by their type string, casting each
 * WMessage to the subclass that its callback expects. SYSTEM messages are routed a second time by
 * systemType. The LOGIN and ONLINES system cases also call empty protected hooks after the
 * listener call, so a subclass can react to them. Types and system types with no case are dropped
 * without any call or log.
 */
package com.zenvatix.vkkast.ok.chat.player;

import android.util.Log;

import com.zenvatix.vkkast.ok.chat.websocket.WMessage;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageCall;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageConnection;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageError;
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
import com.zenvatix.vkkast.ok.chat.websocket.WMessageSystem;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageText;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageTyping;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageUserBlocked;

class MessagesListenerAdapter {

    /**
     * Every dispatched message goes to this one listener, fixed at construction.
     */
    public final SocketHelperListener listener;

    public MessagesListenerAdapter(SocketHelperListener listener) {
        this.listener = listener;
    }

    public void processMessage(WMessage message) {
        // A null message is ignored rather than reaching the switch, where reading its type would
        // throw.
        if (message == null) {
            return;
        }

        // The type must be non-null, since switching on a null String throws NullPointerException;
        // each cast below throws ClassCastException if the object's class does not match its type
        // string.
        switch (message.type) {
            case "STREAM_CONT":
                WMessageStreamContinue streamContinueMessage
                        = (WMessageStreamContinue) message;
                listener.onStreamContinue(streamContinueMessage);
                break;
            case "STREAM_PAUSE":
                WMessageStreamPause streamPauseMessage
                        = (WMessageStreamPause) message;
                listener.onStreamPause(streamPauseMessage);
                break;
            case "STREAM_END":
                WMessageStreamEnd streamEndMessage
                        = (WMessageStreamEnd) message;
                listener.onStreamEnded(streamEndMessage);
                break;
            case "SCR":
                WMessagePhoto screenshotMessage
                        = (WMessagePhoto) message;
                listener.onStreamScr(screenshotMessage);
                break;
            case "TYPING":
                WMessageTyping typingMessage
                        = (WMessageTyping) message;
                listener.onUserTyping(typingMessage);
                break;
            case "LIKE":
                WMessageLike likeMessage
                        = (WMessageLike) message;
                listener.onLikeReceived(likeMessage);
                break;
            case "TEXT":
                WMessageText textMessage
                        = (WMessageText) message;
                listener.onTextMessageReceived(textMessage);
                break;
            case "MSG_BLOCK":
                WMessageMessagingBlocked blockedText
                        = (WMessageMessagingBlocked) message;
                listener.onCommentingBlocked(blockedText);
                break;
            case "USER_BLOCK":
                WMessageUserBlocked blockedUser
                        = (WMessageUserBlocked) message;
                listener.onUserBlocked(blockedUser);
                break;
            case "SYSTEM":
                WMessageSystem systemMessage
                        = (WMessageSystem) message;
                // The same null rule applies to systemType. STREAM_CONT, STREAM_PAUSE and SCR
                // appear here as well as at the top level and reach the same callbacks either way,
                // so both forms of these messages are handled alike.
                switch (systemMessage.systemType) {
                    case "CONNECT":
                        // The cast is taken from message, not systemMessage; both refer to the
                        // same object, so the result is the same.
                        WMessageConnection connection = (WMessageConnection) message;
                        listener.onConnectionMessageReceived(connection);
                        break;
                    case "LOGIN":
                        WMessageLogin loginMessage = (WMessageLogin) systemMessage;
                        listener.onLoginReceived(loginMessage);
                        // The hook runs only after the listener call returns, and not at all if
                        // that call throws.
                        onLoginReceived();
                        break;
                    case "ALIVE":
                        WMessagePing pingMessage = (WMessagePing) message;
                        listener.onPing(pingMessage);
                        break;
                    case "STREAM_CONT":
                        WMessageStreamContinue streamContinue = (WMessageStreamContinue) message;
                        listener.onStreamContinue(streamContinue);
                        break;
                    case "STREAM_PAUSE":
                        WMessageStreamPause streamPause = (WMessageStreamPause) message;
                        listener.onStreamPause(streamPause);
                        break;
                    case "KARAOKE_SONG":
                        WMessageKaraokeReq karaokeReq = (WMessageKaraokeReq) message;
                        listener.onKaraokeSongMessageReceived(karaokeReq);
                        break;
                    case "SCR":
                        WMessagePhoto photo = (WMessagePhoto) message;
                        listener.onStreamScr(photo);
                        break;
                    case "ONLINES":
                        WMessageOnlines onlines = (WMessageOnlines) message;
                        listener.onOnlineCountReceived(onlines);
                        // As with LOGIN, the hook follows the listener call for the online count.
                        onOnlineCounterReceived();
                        break;
                    case "NAMES":
                        WMessageNamesRes namesRes = (WMessageNamesRes) message;
                        listener.onViewersReceived(namesRes);
                        break;
                    case "CALL":
                        WMessageCall call = (WMessageCall) message;
                        listener.onCall(call);
                        break;
                    // Errors reach no listener; they are only logged, and only when
                    // WebSocketHelper.LOG_ENABLED is set.
                    case "ERROR":
                        WMessageError error = (WMessageError) message;
                        if (WebSocketHelper.LOG_ENABLED) {
                            Log.e("streamer-chat", String.format("err received %s", error));
                        }
                        break;
                }
                break;
            // ORIENTATION is a top-level type, not a system type, and is logged before the
            // listener sees it when logging is on.
            case "ORIENTATION":
                WMessageOrientation orientation = (WMessageOrientation) message;
                if (WebSocketHelper.LOG_ENABLED) {
                    Log.d("streamer-chat", "orientation received: " + orientation.orientation);
                }
                listener.onOrientation(orientation);
                break;
        }
    }

    /**
     * Does nothing here; subclasses override it to act after an ONLINES system message has been
     * passed to the listener.
     */
    protected void onOnlineCounterReceived() {}

    /**
     * Does nothing here; subclasses override it to act after a LOGIN system message has been
     * passed to the listener.
     */
    protected void onLoginReceived() {}

}
