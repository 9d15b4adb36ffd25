/*
 * Reads Twitch chat for one channel over IRC on a WebSocket and reports it through TwitchCallback.
 * init chooses the credentials, opens the socket and sends PASS and NICK once it connects. Each
 * incoming text frame is split into lines; onLine answers PING, joins the channel on the welcome
 * reply and turns PRIVMSG lines into Comment objects. destroy sets the volatile destroyed flag
 * before closing the socket, so the disconnect it causes is not reported back.
 */
package com.zenvatix.vkkast.twitch;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.KastApplication;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.models.Comment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Twitch chat read over IRC on a WebSocket. Callbacks run on the library's threads.
 */
public class TwitchChat {

    public interface TwitchCallback {
        void onConnected();

        void onDisconnected();

        void onMessage(Comment comment);
    }

    private final TwitchCallback callback;
    private volatile WebSocket webSocket;
    /**
     * Written by destroy on the caller's thread and read on the socket's threads; volatile makes
     * the write visible there.
     */
    private volatile boolean destroyed;
    /**
     * Lower-cased login set by init and used in the JOIN command.
     */
    private String channel;

    public TwitchChat(TwitchCallback callback) {
        this.callback = callback;
    }

    /**
     * IRC nicks and channels are lower-case logins. Without a token the chat is read anonymously.
     */
    public void init(String clientId, String token, String channel) {
        // Locale.ROOT keeps the lower-casing independent of the device language.
        this.channel = channel.toLowerCase(Locale.ROOT);
        final String pass = token != null ? "oauth:" + token : null;
        // The anonymous nick is "justinfan" plus the clock modulo 100000; for example, millis
        // 1700000012345 gives "justinfan12345".
        final String nick = token != null ? this.channel : "justinfan" + (System.currentTimeMillis() % 100000);
        try {
            // If creating the socket fails, the method returns without connecting and without
            // calling any callback.
            webSocket = new WebSocketFactory()
                    .createSocket(KastApplication.getContext().getString(R.string.twitch_irc_url));
        } catch (IOException e) {
            Logger.e("twitch chat " + e.getMessage());
            return;
        }
        webSocket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                // PASS must come before NICK
                if (pass != null) {
                    websocket.sendText("PASS " + pass);
                }
                // With no token, only NICK is sent.
                websocket.sendText("NICK " + nick);
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) {
                Logger.e("twitch chat connect error " + exception.getMessage());
                // A connect error reaches the caller as onDisconnected; onConnected is not called
                // in that case.
                if (!destroyed) callback.onDisconnected();
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) {
                // This also fires after the disconnect in destroy, which the destroyed check
                // silences.
                if (!destroyed) callback.onDisconnected();
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                // one frame may carry several lines
                for (String line : text.split("\r\n")) {
                    if (!line.isEmpty()) onLine(websocket, line);
                }
            }
        });
        webSocket.connectAsynchronously();
    }

    private void onLine(WebSocket websocket, String line) {
        if (line.startsWith("PING")) {
            // Everything after "PING" is echoed back, so "PING :abc" becomes "PONG :abc", as the
            // IRC keepalive requires.
            websocket.sendText("PONG" + line.substring(4));
            return;
        }
        // Parsing follows IRC order: optional @tags, then an optional :prefix, then the command
        // and its params; each stage returns early if its space is missing.
        String rest = line;
        // drop IRCv3 tags
        if (rest.startsWith("@")) {
            int space = rest.indexOf(' ');
            if (space < 0) return;
            rest = rest.substring(space + 1);
        }
        String prefix = "";
        if (rest.startsWith(":")) {
            int space = rest.indexOf(' ');
            if (space < 0) return;
            // prefix holds nick!user@host without the leading colon.
            prefix = rest.substring(1, space);
            rest = rest.substring(space + 1);
        }
        int space = rest.indexOf(' ');
        // For example, ":bob!bob@host PRIVMSG #chan :hi there" gives prefix "bob!bob@host",
        // command "PRIVMSG" and params "#chan :hi there".
        String command = space < 0 ? rest : rest.substring(0, space);
        String params = space < 0 ? "" : rest.substring(space + 1);

        if (command.equals("001")) {
            // welcome: the login was accepted
            websocket.sendText("JOIN #" + channel);
            // JOIN is sent only after the welcome reply, so it never goes out before the login is
            // accepted, and it goes before onConnected fires.
            if (!destroyed) callback.onConnected();
        } else if (command.equals("PRIVMSG")) {
            // The message text starts after the first " :", so colons inside it are kept; params
            // "#chan :hi :)" give the text "hi :)".
            int textStart = params.indexOf(" :");
            if (textStart < 0) return;
            String text = params.substring(textStart + 2);
            int bang = prefix.indexOf('!');
            // A prefix without '!' is used whole as the author.
            String author = bang < 0 ? prefix : prefix.substring(0, bang);
            if (!destroyed) {
                // The timestamp is taken locally when the line is parsed.
                callback.onMessage(new Comment(text, author, null, System.currentTimeMillis(), null, null));
            }
        }
    }

    public void destroy() {
        // The flag is set before disconnect so that the onDisconnected event which follows is
        // dropped.
        destroyed = true;
        if (webSocket != null) {
            webSocket.disconnect();
            webSocket = null;
        }
    }
}
