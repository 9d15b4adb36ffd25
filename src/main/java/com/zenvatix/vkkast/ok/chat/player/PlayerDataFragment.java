/*
 * Connects a chat websocket for a video player to its UI. Outgoing user actions are queued on the
 * supplied executor and sent through a WebSocketHelper. Incoming socket events arrive through the
 * SocketHelperListener callbacks and are passed on to registered listeners by posting onto the
 * main thread. Viewer counters, the list of online users and the two blocking flags are shared
 * state: the incoming callbacks write them, and the posted UI code reads them. After construction,
 * init must be called to give the helper its server URL and login token, and setCurrentUserId
 * decides whether comments can be sent and which typing events are shown.
 */
package com.zenvatix.vkkast.ok.chat.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zenvatix.vkkast.R;
import com.zenvatix.vkkast.ok.chat.websocket.WMessage;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageCall;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageCallReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageConnection;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageKaraokeReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLike;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLikeReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLogin;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageMessagingBlockReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageMessagingBlocked;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageNamesRes;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageOnlines;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageOrientation;
import com.zenvatix.vkkast.ok.chat.websocket.WMessagePhoto;
import com.zenvatix.vkkast.ok.chat.websocket.WMessagePhotoReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessagePing;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamContinue;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamContinueReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamEnd;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamPause;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageStreamPauseReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageText;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageTextReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageTyping;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageTypingReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageUserBlockReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageUserBlocked;
import com.zenvatix.vkkast.ok.chat.websocket.WUser;
import com.zenvatix.vkkast.ok.chat.websocket.typing.TypingType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlayerDataFragment implements SocketHelperListener {

    /**
     * Bound to the main looper: every listener notification goes through this handler, so
     * listeners always run on the UI thread, and sendOnlinesUI relies on that.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * A HashSet, so registering the same listener instance twice keeps one entry; iteration order
     * across listeners is unspecified.
     */
    private final Set<Listener> listeners = new HashSet<>();
    private final Set<OrientationListener> orientationListeners = new HashSet<>();
    /**
     * Total viewers, anonymous ones included. Connect and disconnect events step it by one, while
     * login, onlines and names messages overwrite it.
     */
    private final AtomicInteger viewersCount = new AtomicInteger();
    /**
     * Changed only by connection events that carry no user and by names responses.
     */
    private final AtomicInteger anonymViewersCount = new AtomicInteger();
    /**
     * Runs every outgoing send, so socket writes happen off the caller's thread; blockUser and
     * unblockUser refuse to run on the main thread.
     */
    private final Executor executor;

    private WebSocketHelper socketHelper;

    /**
     * Combined with userBlocked into a CommentingStatus; userBlocked takes precedence.
     */
    private volatile boolean messagingBlocked;
    private volatile boolean userBlocked;
    /**
     * Null or empty makes onSendCommentClicked refuse to send; null also suppresses every incoming
     * typing notice.
     */
    private volatile String currentUserId;
    /**
     * Set by init and compared in isUserRedundant to hide the video owner.
     */
    private volatile String videoOwnerId;
    /**
     * Null until the first named user connects or a names response arrives. A names response
     * replaces the whole list; connection events add or remove single entries.
     */
    private volatile List<WUser> onlineUsers;

    /**
     * elapsedRealtime in milliseconds of the last INPUT_MESSAGE typing request sent; zero at
     * start, so the first request passes once uptime exceeds debounceTime.
     */
    private long lastTypingSentTime = 0;
    /**
     * Throttle window in milliseconds for INPUT_MESSAGE typing requests; public and mutable.
     */
    public int debounceTime = 1000; // 1 секунда

    /**
     * The helper is created at once with this object as its listener, but it gets no server
     * address until init.
     */
    public PlayerDataFragment(boolean requestNames, int historyCount, boolean lite, String appVersion, long appId, Executor executor) {
        this.executor = executor;
        socketHelper = new WebSocketHelper(this, requestNames, historyCount, lite, appVersion, appId, executor);
    }

    public int getAnonymUsersCount() {
        return anonymViewersCount.get();
    }

    /**
     * The scheme is prefixed here, so chatServer must be given without one. Current counts (zero
     * before any event) are then posted so the UI starts with a value.
     */
    public void init(String videoOwnerId, String chatServer, String loginToken) {
        this.videoOwnerId = videoOwnerId;

        final String serverUrl = "wss://" + chatServer;
        socketHelper.setServerUrl(serverUrl, loginToken);
        sendOnlinesCount();
    }

    public void setCurrentUserId(String userId) {
        this.currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    private void sendComment(String text, long sendingId) {
        socketHelper.send(new WMessageTextReq(text, sendingId));
    }
    private void ping(String id) {  socketHelper.send(new WMessageCallReq("alive", id)); }
    /**
     * When send returns false, listeners are handed the caller's own likesCount on the main
     * thread, so the count still reaches the UI without a server reply.
     */
    private void likeVideo(int likesCount, long currentVideoPosition) {
        boolean isConnected = socketHelper.send(new WMessageLikeReq(likesCount, currentVideoPosition));
        if (!isConnected) {
            mainThreadHandler.post(() -> {
                for (Listener listener : listeners)
                {
                    listener.onLikesReceived(likesCount);
                }
            });
        }
    }

    private void pauseStream() {  socketHelper.send(new WMessageStreamPauseReq());
    }

    private void callAcceptSend(String id) {  socketHelper.send(new WMessageCallReq("accept", id));
    }

    private void callRejectSend(String id) {  socketHelper.send(new WMessageCallReq("reject", id));
    }
    private void continueStream() {  socketHelper.send(new WMessageStreamContinueReq());
    }
    private void screenCreate() {  socketHelper.send(new WMessagePhotoReq());
    }

    /**
     * Private overloads delegate to the String versions, which enforce the off-main-thread rule.
     */
    private void blockUser(WUser user) {
        blockUser(user.userId);
    }

    private void unBlockUser(WUser user) {
        unblockUser(user.userId);
    }

    public void unblockUser(String userId) {
        // Callers must be on a background thread, as the executor tasks in onBlockUserClicked and
        // onUnBlockUserClicked are.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() == Looper.myLooper()");
        }
        socketHelper.send(new WMessageUserBlockReq(userId, false));
    }

    public void blockUser(String userId) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() == Looper.myLooper()");
        }
        socketHelper.send(new WMessageUserBlockReq(userId, true));
    }

    /**
     * INPUT_MESSAGE is throttled: with debounceTime 1000 and the last send at 5000, a call at 5800
     * (gap 800) is ignored and one at 6001 (gap 1001) is sent and becomes the new baseline.
     * Ignored calls leave the baseline unchanged, so steady typing yields about one request per
     * second. Every other code is sent each time and does not touch the timer.
     */
    public void userTyping(TypingType code) {
        if (socketHelper != null) {
            if (code == TypingType.INPUT_MESSAGE) {
                long currentTime = SystemClock.elapsedRealtime();
                if (currentTime - lastTypingSentTime > debounceTime) {
                    socketHelper.send(new WMessageTypingReq(code));
                    lastTypingSentTime = currentTime;
                    Log.d("PlayerDataFragment", "typing sent at " + currentTime);
                } else {
                    Log.d("PlayerDataFragment", "typing ignored");
                }
            } else {
                // Для остальных кодов пропускаем debounce
                socketHelper.send(new WMessageTypingReq(code));
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void destroy() {
        socketHelper.destroy();
    }
    /**
     * Returns false without sending when no listener is registered or no current user id is set;
     * true only means the send was queued, not that it was delivered.
     */
    public boolean onSendCommentClicked(String text, long sendingId) {
        if (listeners.isEmpty()) {
            return false;
        } else if (TextUtils.isEmpty(currentUserId)) {
            return false;
        } else {
            executor.execute(() -> sendComment(text, sendingId));
            return true;
        }
    }

    /**
     * Ignored when the user or its id is null or empty.
     */
    public void onBlockUserClicked(WUser user) {
        if (user != null && !TextUtils.isEmpty(user.userId)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    blockUser(user);
                }
            });
        }
    }

    /**
     * A null type is dropped; otherwise the debounce logic runs on the executor thread.
     */
    public void onUserTypingChange(TypingType typingType) {
        if (typingType != null) {
            executor.execute(() -> userTyping(typingType));
        } else {
            return;
        }
    }
    public void onUnBlockUserClicked(WUser user) {
        if (user != null && !TextUtils.isEmpty(user.userId)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    unBlockUser(user);
                }
            });
        }
    }

    /**
     * The like request and its fallback notification both run on the executor.
     */
    public void onLikeClicked(int likesCount, long currentVideoPosition) {
       executor.execute(() -> likeVideo(likesCount, currentVideoPosition));
    }

    /**
     * Each of these queues a single request; the call actions differ only in the action string
     * paired with the call id.
     */
    public void sendStreamPause() {  executor.execute(() -> pauseStream());
    }
    public void sendStreamContinue() {  executor.execute(() -> continueStream());
    }
    public void sendScrCreate() {  executor.execute(() -> screenCreate());
    }
    public void acceptCall(String id) {  executor.execute(() -> callAcceptSend(id));
    }
    public void pingCall(String id) {  executor.execute(() -> ping(id));
    }
    public void rejectCall(String id) {  executor.execute(() -> callRejectSend(id));
    }

    @Override
    public void onTextMessageReceived(WMessageText message) {
        addMessage(message);
    }

    /**
     * Events from the owner are not counted. For anyone else, an event with no user moves the
     * anonymous counter, every event moves the total, and named users are added to onlineUsers
     * (skipped if already present by equals) or removed from it. Counters can fall below zero when
     * disconnects outnumber connects; sendOnlinesUI clamps them for display.
     */
    @Override
    public void onConnectionMessageReceived(WMessageConnection message) {
        if (message.isUserConnectionEvent()) {
            if (!message.owner) {
                WUser user = message.user;
                if (user == null) {
                    if (message.isConnected()) {
                        anonymViewersCount.incrementAndGet();
                    } else {
                        anonymViewersCount.decrementAndGet();
                    }
                }

                if (message.isConnected()) {
                    viewersCount.incrementAndGet();
                } else {
                    viewersCount.decrementAndGet();
                }

                if (user != null) {
                    if (message.isConnected()) {
                        // Created lazily here; a later names response replaces it.
                        if (onlineUsers == null) {
                            onlineUsers = new CopyOnWriteArrayList<>();
                        }
                        if (!onlineUsers.contains(user)) {
                            onlineUsers.add(user);
                        }
                    } else {
                        if (onlineUsers != null) {
                            onlineUsers.remove(user);
                        }
                    }
                }

                // The viewer-state callback fires only for named users, but the count refresh is
                // posted for every non-owner event.
                mainThreadHandler.post(() -> {

                    if (user != null) {
                        for (Listener listener : listeners) {
                            listener.onViewerStateChanged(user, message.isConnected());
                        }
                    }

                    sendOnlinesUI();
                });
            }

            // A chat line is added for every user-connection event, the owner's included, unless
            // the user is the current user or the video owner. A null user is not redundant, so
            // anonymous joins and leaves also appear.
            if (!isUserRedundant(message.user, true)) {
                // добавляем в чат сообщение про подключение/отключение пользователя
                addMessage(message);
            }
        } else if (message.isClosed()) {
            mainThreadHandler.post(() -> {
                for (Listener listener: listeners) {
                    listener.onChatClosed();
                }
            });
        }
    }

    /**
     * Returns a fresh copy, so callers can change it freely; empty, never null, when nothing is
     * known.
     */
    public ArrayList<WUser> getOnlineUsers() {
        return onlineUsers != null ? new ArrayList<>(onlineUsers) : new ArrayList<>();
    }

    @Override
    public void onStreamEnded(WMessageStreamEnd message) {
        mainThreadHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onChatClosed();
            }
        });
    }

    private void addMessage(WMessage message) {
        mainThreadHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onMessageAdded(message);
            }
        });
    }

    /**
     * Проверяет, не является ли пользователь лишним для данной трансляции.
     * Лишние - те у кого в чате отображается:
     *  1) сообщение "юзер присоединился"
     *  2) имя пользователя перед комментарием
     *
     * Пользователь может оказаться лишним если он:
     *  1) является текущим
     *  2) является автором видео
     */
    private boolean isUserRedundant(WUser user, boolean shouldCheckCurrentUser) {
        // A null user is never redundant. With shouldCheckCurrentUser false only the owner check
        // applies, as in removeRedundantUsers. TextUtils.equals treats two nulls as equal, so
        // while currentUserId is null a user with a null id counts as current.
        if (user == null) {
            return false;
        } else if (shouldCheckCurrentUser && TextUtils.equals(user.userId, currentUserId)) {
            return true;
        } else if (TextUtils.equals(user.userId, videoOwnerId)) {
            return true;
        }
        return false;
    }

    @Override
    public void onLikeReceived(WMessageLike message) {
        mainThreadHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onLikesReceived(message.count);
            }
        });
    }

    /**
     * Valid orientations go to both listener sets; invalid ones reach only
     * Listener.handleInvalidOrientation. Listener extends OrientationListener, so an object
     * registered in both sets hears a valid value twice.
     */
    @Override
    public void onOrientation(WMessageOrientation message) {
        mainThreadHandler.post(() -> {
            if (isValidOrientation(message.orientation)) {
                for (Listener listener : listeners) {
                    listener.onOrientation(message);
                }
                for (OrientationListener orientationListener : orientationListeners) {
                    orientationListener.onOrientation(message);
                }
            } else {
                for (Listener listener : listeners) {
                    listener.handleInvalidOrientation(message.orientation);
                }
            }
        });
    }

    /**
     * Any multiple of 90 passes, including negative and out-of-range values: 180, -90 and 450 are
     * valid, 45 is not.
     */
    private boolean isValidOrientation(int orientation) {
        return orientation % 90 == 0;
    }

    @Override
    public void onStreamPause(WMessageStreamPause message) {
        mainThreadHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onStreamPause();
            }
        });
    }

    @Override
    public void onStreamContinue(WMessageStreamContinue message) {
        mainThreadHandler.post(() -> {
            for (Listener listener: listeners) {
                listener.onStreamContinue();
            }
        });
    }

    @Override
    public void onStreamScr(WMessagePhoto message) {
        mainThreadHandler.post(() -> {
            for (Listener listener: listeners) {
                listener.onStreamScreened();
            }
        });
    }

    /**
     * Filtered when the posted code runs: while currentUserId is null nothing is shown, and the
     * user's own typing echo is dropped; the raw code is mapped back through TypingType.fromCode.
     */
    @Override
    public void onUserTyping(WMessageTyping message){
        mainThreadHandler.post(() -> {
            if (currentUserId != null && !currentUserId.equals(message.userId)) {
                for (Listener listener: listeners) {
                    listener.onUserTyping(TypingType.fromCode(message.code));
                }
            }
        });
    }
    /**
     * Only the listed call types are forwarded; any other value is dropped. callType must not be
     * null, since a switch on a null enum throws NullPointerException on the main thread.
     */
    @Override
    public void onCall(WMessageCall message){
        mainThreadHandler.post(() -> {
                    switch (message.callType) {
                        case OFFLINE:
                        case ONLINE:
                        case Call:
                        case alive:
                        case Hangup:
                            for (Listener listener: listeners) {
                                listener.onCall(message);
                            }
                    break;
                }
            }
        );
    }
    @Override
    public void onKaraokeSongMessageReceived(WMessageKaraokeReq message) {
        mainThreadHandler.post(() -> {
                for (Listener listener: listeners) {
                    listener.onSongStateUpdate(message);
                }
            }
        );
    }

    /**
     * Overwrites the total only; the anonymous count keeps its last value.
     */
    @Override
    public void onOnlineCountReceived(WMessageOnlines message) {
        viewersCount.set(message.onlines);
        sendOnlinesCount();
    }

    @Override
    public void onLoginReceived(WMessageLogin message) {
        // A local copy is captured for the posted runnable, so onLoggedIn gets this message's
        // value even if onCommentingBlocked changes the field first.
        boolean messagesBlocked = messagingBlocked = message.messagesBlocked;
        userBlocked = message.userBlocked;
        viewersCount.set(message.onlines);
        viewersCount.get();
        // Main-looper posts made in sequence run in that order, so listeners get the commenting
        // status and each history message before onLoggedIn.
        sendCurrentCanSendValue();

        // History may be absent; each entry is posted separately as an added message.
        if (message.history != null) {
            for (WMessageText messageText : message.history) {
                onTextMessageReceived(messageText);
            }
        }

        // orientations must be non-null. Its last entry is the current orientation and is sent to
        // each Listener after that listener's onLoggedIn.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onLoggedIn(messagesBlocked, message);
                    // The last entry in orientations is taken as the current orientation. Listeners
                    // also get invalid values through handleInvalidOrientation.
                    if (message.orientations.size() > 0) {
                        WMessageOrientation msg = message.orientations.get(message.orientations.size() - 1);
                        if (isValidOrientation(msg.orientation)) {
                            listener.onOrientation(msg);
                        } else {
                            listener.handleInvalidOrientation(msg.orientation);
                        }
                    }
                }
                // OrientationListeners receive the last orientation only when it is valid; invalid
                // values are never sent to them.
                if (message.orientations.size() > 0) {
                    WMessageOrientation msg = message.orientations.get(message.orientations.size() - 1);
                    if (isValidOrientation(msg.orientation)) {
                        for (OrientationListener orientationListener : orientationListeners) {
                            orientationListener.onOrientation(msg);
                         }
                    }
                }
            }
        });
    }

    @Override
    public void onCommentingBlocked(WMessageMessagingBlocked message) {
        messagingBlocked = message.blocked;
        sendCurrentCanSendValue();
    }

    @Override
    public void onUserBlocked(WMessageUserBlocked message) {
        userBlocked = message.blocked;
        sendCurrentCanSendValue();
    }

    /**
     * The flags are read when the posted code runs, not when it is posted, so a burst of changes
     * ends with listeners seeing the latest combination.
     */
    private void sendCurrentCanSendValue() {
        mainThreadHandler.post(() -> {
            final CommentingStatus status = userBlocked ? CommentingStatus.USER_BLOCKED :
                    (messagingBlocked ? CommentingStatus.MESSAGING_BLOCKED : CommentingStatus.ALLOWED);
            for (Listener listener : listeners) {
                listener.setCanWrite(status);
            }
        });
    }

    @Override
    public void onPing(WMessagePing message) {
    }

    /**
     * Posting makes this callable from any thread, unlike sendOnlinesUI.
     */
    private void sendOnlinesCount() {
        mainThreadHandler.post(() -> sendOnlinesUI());
    }

    /**
     * Must run on the main thread and throws otherwise; it is reached only from posted runnables.
     */
    private void sendOnlinesUI() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Looper.getMainLooper() != Looper.myLooper()");
        }

        // Negative counters, left by unmatched disconnects, are shown as zero.
        final int viewersCount = Math.max(0, this.viewersCount.get());
        final int anonymViewersCount = Math.max(0, PlayerDataFragment.this.anonymViewersCount.get());

        for (Listener listener : listeners) {
            listener.onOnlinesCountUpdated(viewersCount, anonymViewersCount);
        }
    }

    /**
     * Here the list is shared: message.users is edited in place, so listeners receive it through
     * onViewersUpdated with the owner already removed. The totals are rebuilt from the message: 5
     * unique plus 3 anonymous gives 8 viewers, 3 of them anonymous.
     */
    @Override
    public void onViewersReceived(WMessageNamesRes message) {
        // удаляем владельца видео из списка онлайн пользователей
        removeRedundantUsers(message);

        // общее количество юзеров (включая анонимов)
        onlineUsers = new CopyOnWriteArrayList<>(message.users);
        viewersCount.set(message.uniqueCount + message.anonymousCount);
        anonymViewersCount.set(message.anonymousCount);
       mainThreadHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onViewersUpdated(message);
                sendOnlinesUI();
            }
        });
    }

    /**
     * Removes at most one entry, the first whose id equals videoOwnerId; the current user is kept
     * because the current-user check is turned off.
     */
    private void removeRedundantUsers(WMessageNamesRes message) {
        Iterator<WUser> iterator = message.users.iterator();
        while (iterator.hasNext()) {
            WUser user = iterator.next();
            if (isUserRedundant(user, false)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * The flag is inverted for the request: enabling commenting sends a block request of false.
     */
    public void setCommentingEnabled(boolean commentingEnabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                socketHelper.send(new WMessageMessagingBlockReq(!commentingEnabled));
            }
        });
    }

    /**
     * A separate set from listeners; these receive only valid orientations.
     */
    public void addOrientationListener(OrientationListener orientationListener) {
        orientationListeners.add(orientationListener);
    }

    /**
     * Every callback made from this class runs on the main thread through mainThreadHandler.
     */
    public interface Listener extends OrientationListener {
        void onLoggedIn(boolean messagingBlocked, WMessageLogin message);
        void onResetMessages(List<WMessage> messages);
        void onSongStateUpdate(WMessageKaraokeReq message);
        void onMessageAdded(WMessage message);
        void onLikesReceived(int likesCount);
        void onUserTyping(TypingType code);
        void onStreamPause();
        void onChatClosed();
        void onCall(WMessageCall message);
        void onViewersUpdated(WMessageNamesRes message);
        void onViewerStateChanged(WUser user, boolean joined);
        void onOnlinesCountUpdated(int viewersCount, int anonymViewersCount);
        void onStreamContinue();
        void onNoChat();
        void handleInvalidOrientation(int orientation);
        void setCanWrite(CommentingStatus commentingStatus);
        void onStreamScreened();
    }

    /**
     * Both blocked states share one hint and forbid sending; only ALLOWED enables the send hint.
     */
    public enum CommentingStatus {
        ALLOWED(true, R.string.hint_send_comment),
        USER_BLOCKED(false, R.string.hint_comments_blocked),
        MESSAGING_BLOCKED(false, R.string.hint_comments_blocked),
        ;

        public final boolean canSend;
        public final int hintResourceId;

        CommentingStatus(boolean canSend, int hintResourceId) {
            this.canSend = canSend;
            this.hintResourceId = hintResourceId;
        }
    }
}
