/*
 * Tries out Twitch calls from an activity. On create, it sends a channel status update through the
 * Twitch API with the stored token and logs either the returned display name or the failure.
 * initChat opens a WebSocket to Twitch's IRC server. After connecting it sends PASS and NICK, and
 * when a message containing the welcome text arrives it sends JOIN. The other listener callbacks
 * only log.
 */
package com.zenvatix.vkkast.twitch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.orhanobut.logger.Logger;
import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.twitch.api.ApiFactory;
import com.zenvatix.vkkast.twitch.api.ChannelInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Test IRC connection
 */
public class ChatTestActivity extends AppCompatActivity {
    private final Object webSocketLock = new Object();

    /**
     * Volatile because it is assigned in initChat and read from the listener callbacks, which run
     * on the WebSocket library's threads.
     */
    private volatile WebSocket webSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_test);
        // enqueue returns at once and the callback runs later, so onCreate finishes before any
        // response is logged. The channel id and the status text are fixed.
        ApiFactory.getTwitchApi().updateChannelStatus("OAuth " + TwitchPrefs.getToken(this), 132333989L, "MY COOL STATUS").enqueue(new Callback<ChannelInfo>() {
            @Override
            public void onResponse(Call<ChannelInfo> call, Response<ChannelInfo> response) {
                // Retrofit leaves the body null for unsuccessful HTTP responses, so an error
                // status lands in the else branch and not in onFailure.
                if (response.body() != null) {
                    Logger.e("RET RESP: " + response.body().getDisplayName());
                } else {
                    Logger.e("RET RESP IS NULL");
                }
            }

            @Override
            public void onFailure(Call<ChannelInfo> call, Throwable t) {
                // Called for network or conversion failures, not for HTTP error codes.
                Logger.e("RET fail " + t.getMessage());
            }
        });
    }

    private void initChat() {
        WebSocketFactory webSocketFactory = new WebSocketFactory();
        try {
            webSocket = webSocketFactory.createSocket("wss://irc-ws.chat.twitch.tv:443");
        } catch (IOException e) {
            e.printStackTrace();
        }
        webSocket.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                Logger.e("onConnected!! ");
                // IRC login needs PASS before NICK. Here the token gets the "oauth:" prefix,
                // unlike the "OAuth " header used in onCreate.
                webSocket.sendText("PASS oauth:" + TwitchPrefs.getToken(ChatTestActivity.this));
                webSocket.sendText("NICK example_user");
            }


            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                Logger.e("onConnectError " + (((OpeningHandshakeException) exception).getMessage()));
            }


            @Override
            public void onDisconnected(WebSocket websocket,
                                       WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                       boolean closedByServer) throws Exception {
                Logger.e("disconnected!! " + closedByServer);
            }


            @Override
            public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
                // Lowers the priority of each thread the library starts for this socket.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            }


            @Override
            public void onTextMessage(WebSocket websocket, String text) throws Exception {
                Logger.e("RECEIVED MESSAGE " + String.format("Message received: %s", text));
                // join the channel once the server has greeted us
                if (text.contains("Welcome, GLHF")) {
                    Logger.d("GLHF");
                    webSocket.sendText("JOIN #example_user");
                }

            }

            @Override
            public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                super.onPingFrame(websocket, frame);
                Logger.e("ON PING FRAME");
            }
        });
        // Returns immediately; the connect happens on a library thread, and onConnected or
        // onConnectError reports the result.
        webSocket.connectAsynchronously();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
