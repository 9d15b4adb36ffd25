/*
 * Keeps a chat WebSocket open. setServerUrl hands the connection to the executor, which closes any
 * earlier socket, creates a new one, connects asynchronously and sends a login request once
 * connected. Each text frame is parsed by WReader and passed to a MessagesSocketAdapter, which
 * also asks for viewer names after login and online-count messages when requestNames is set.
 * Connect errors and disconnects schedule a retry on retryHandler after 3 seconds, which calls
 * setServerUrl again until destroy() runs. webSocketLock guards every use and replacement of
 * webSocket across the executor, library and caller threads.
 */
package com.zenvatix.vkkast.ok.chat.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Pair;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zenvatix.vkkast.ok.chat.websocket.WMessage;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLoginReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageNamesReq;
import com.zenvatix.vkkast.ok.chat.websocket.WReader;
import com.zenvatix.vkkast.ok.chat.websocket.WWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class WebSocketHelper {
    public static final int WHAT_RETRY = 0;
    private static final long RETRY_DELAY_MS = 3000;
    /**
     * Public and mutable; gates all logging in this helper and in RecordedMessagesHelper.
     */
    public static boolean LOG_ENABLED = true;

    private volatile WebSocket webSocket;
    private final Object webSocketLock = new Object();
    private final MessagesListenerAdapter adapter;
    private volatile boolean destroyed;
    /**
     * Bound to the looper of the constructing thread. Each retry clears setServerUrlCalled first
     * so the one-call guard in setServerUrl lets the reconnect through; ticks arriving after
     * destroy() are dropped.
     */
    private final Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            @SuppressWarnings("unchecked") Pair<String, String> val = (Pair<String, String>) msg.obj;
            msg.setTarget(null);
            setServerUrlCalled = false;
            setServerUrl(val.first, val.second);
        }
    };

    /**
     * Guards against a second setServerUrl call; only a retry tick resets it.
     */
    private boolean setServerUrlCalled = false;
    private final Executor executor;
    private final boolean requestNames;
    private final int historyCount;
    final boolean lite;
    final String appVersion;
    final long appId;

    public WebSocketHelper(SocketHelperListener listener, boolean requestNames, int historyCount, boolean lite,
                           String appVersion, long appId, Executor executor) {
        this.requestNames = requestNames;
        this.historyCount = historyCount;
        this.adapter = new MessagesSocketAdapter(listener);
        this.lite = lite;
        this.appVersion = appVersion;
        this.appId = appId;
        this.executor = executor;
    }

    public void setServerUrl(final String url, final String loginToken) {
        // Throws on a second call and after destroy(); the flag is set before the destroyed check,
        // so even a call rejected for destruction leaves it set.
        if (setServerUrlCalled) {
            throw new RuntimeException("setServerUrlCalled");
        }
        setServerUrlCalled = true;
        if (destroyed) {
            throw new RuntimeException("destroyed");
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                setServerUrlImpl(url, loginToken);
            }
        });
    }

    private void setServerUrlImpl(final String url, final String loginToken) {

        // Fails fast if the executor runs work on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() == Looper.myLooper()");
        }

        // Closes the previous connection before its replacement is created.
        new Disconnect().run();

        synchronized (webSocketLock) {
            WebSocketFactory factory = new WebSocketFactory();
            try {
                webSocket = factory.createSocket(url);
            } catch (IOException e) {
                retry(e, url, loginToken);
                return;
            }

            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    // The login request carries the token, the history count, the lite flag, the
                    // app id and the app version captured at construction.
                    send(new WMessageLoginReq(loginToken, historyCount, lite, appId, appVersion));
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                    retry(exception, url, loginToken);
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    // Any disconnect, including one the server initiates, schedules a reconnect
                    // with the same URL and token.
                    retry(new Exception("onDisconnected"), url, loginToken);
                }

                @Override
                public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {
                    // Lowers the priority of the socket library's own threads so they compete less
                    // with the UI thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }

                @Override
                public void onTextMessage(WebSocket websocket, String message) throws Exception {

                    if (LOG_ENABLED) {
                        Log.d("streamer-chat", String.format("Message received: %s", message));
                    }

                    WMessage msg = WReader.parse(message);
                    adapter.processMessage(msg);
                }
            });

            webSocket.connectAsynchronously();
        }
    }

    /**
     * Queues the URL and token for retryHandler 3000 ms later and then drops the current socket;
     * must not be called from the main thread.
     */
    private void retry(Throwable throwable, String url, String loginToken) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() == Looper.myLooper()");
        }

        if (LOG_ENABLED) {
            Log.e("streamer-chat", "retry " + throwable.toString());
        }

        Message msg = retryHandler.obtainMessage(WHAT_RETRY);
        msg.obj = new Pair<>(url, loginToken);
        retryHandler.sendMessageDelayed(msg, RETRY_DELAY_MS);

        new Disconnect().run();
    }

    public boolean send(WMessage msg) {
        synchronized (webSocketLock) {
            // A sequence number is issued even when no socket is open and the message is not sent.
            msg.seq = WMessage.issueSeq();
            String text = WWriter.toRequest(msg);

            if (LOG_ENABLED) {
                // the login request carries the login token, so its content is not logged
                Log.d("streamer-chat", String.format("Send request: %s",
                        msg instanceof WMessageLoginReq ? "login request" : text));
            }

            // false means no socket exists, for example before the executor has created one or
            // after a disconnect.
            if (webSocket == null) {
                return false;
            }
            webSocket.sendText(text);
            return true;
        }
    }

    /**
     * Main thread only, and repeat calls do nothing: it cancels pending retries and disconnects on
     * the executor, and setServerUrl throws afterwards.
     */
    public void destroy() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() != Looper.myLooper()");
        }

        if (destroyed) {
            return;
        }
        destroyed = true;
        retryHandler.removeMessages(WHAT_RETRY);
        executor.execute(new Disconnect());
    }

    /**
     * Returns whether setServerUrl has been called and not since reset by a retry tick; it does
     * not look at the socket's actual state.
     */
    public boolean isConnected() {
        return setServerUrlCalled;
    }

    /**
     * Hooks the base adapter's login and online-counter events to ask for viewer names when
     * requestNames is set.
     */
    final class MessagesSocketAdapter extends MessagesListenerAdapter {
        public MessagesSocketAdapter(SocketHelperListener listener) {
            super(listener);
        }

        @Override
        protected void onOnlineCounterReceived() {
            super.onOnlineCounterReceived();
            if (requestNames) {
                send(new WMessageNamesReq());
            }
        }

        @Override
        protected void onLoginReceived() {
            super.onLoginReceived();
            if (requestNames) {
                send(new WMessageNamesReq());
            }
        }
    }

    /**
     * Disconnects and clears webSocket under the lock, so a concurrent send sees either the live
     * socket or null.
     */
    private class Disconnect implements Runnable {
        @Override
        public void run() {
            synchronized (webSocketLock) {
                if (webSocket != null) {
                    webSocket.disconnect();
                    webSocket = null;
                }
            }
        }
    }
}
