/*
 * Plays back an archived chat alongside recorded video. loadComments fetches a gzip JSON archive
 * on the executor, parseCommentsArchive turns it into TimedMessage entries sorted by timestamp,
 * and commentsResponse installs the list on the handler's thread. A self-rescheduling handler tick
 * then compares the player's current position with the list and feeds every message that has come
 * due to the MessagesListenerAdapter. seekTo moves the cursor and returns the messages that belong
 * on screen at once. commentsUrl and closed let late archive responses be dropped after the URL
 * changes or close() runs.
 */
package com.zenvatix.vkkast.ok.chat.player;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.MediaController;

import com.zenvatix.vkkast.ok.chat.websocket.WMessage;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageKaraokeReq;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageLike;
import com.zenvatix.vkkast.ok.chat.websocket.WMessageSystem;
import com.zenvatix.vkkast.ok.chat.websocket.WReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordedMessagesHelper {
    /**
     * Upper bound on the wait between playback ticks, and the unit used to size like groups when
     * an archived like is spread over its duration.
     */
    public static final int ISSUE_MESSAGES_PERIOD_MS = 100;
    private final MessagesListenerAdapter adapter;
    private final Executor executor;
    private MediaController.MediaPlayerControl player;

    /**
     * Archive entries in ascending time order; null when the last parse failed and empty when the
     * download failed.
     */
    private List<TimedMessage> currentMessages;
    /**
     * Index of the next message the tick will deliver; everything before it has already been
     * issued or skipped by a seek.
     */
    int currentMessageIndex;
    /**
     * URL of the archive last requested; a response whose URL differs from it is discarded.
     */
    String commentsUrl;

    /**
     * Set by close() so a response still in flight is ignored; loadComments clears it again.
     */
    private boolean closed;
    private ILoadKaraokeTracks karaokeCallback;
    /**
     * Sent by seekTo when no karaoke request lies at or before the new position, so karaoke shown
     * before the seek is ended.
     */
    private WMessageKaraokeReq karaokeStopMessage = WMessageKaraokeReq.getStopMessage();

    public interface ILoadKaraokeTracks {
        void load(List<Long> ids);
    }

    /**
     * Created without a Looper, so it runs on the looper of the thread that constructs the helper,
     * and every tick and archive response executes there. Each tick delivers all messages whose
     * time is at or before the player position (0 when no player is set), then schedules the next
     * tick after the gap to the next message, capped at 100 ms. Example: at position 5000, a next
     * message at 5030 gives a 30 ms delay, and one at 5400 gives 100 ms.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long position = player == null ? 0 : player.getCurrentPosition();

            while (currentMessageIndex < currentMessages.size()) {
                TimedMessage next = currentMessages.get(currentMessageIndex);

                if (next.time > position) {
                    break;
                }

                adapter.processMessage(next.msg);
                currentMessageIndex++;
            }

            // Ticking stops once the list is exhausted; only seekTo or a newly installed archive
            // restarts it.
            if (currentMessageIndex < currentMessages.size()) {
                TimedMessage next = currentMessages.get(currentMessageIndex);

                sendEmptyMessageDelayed(0,
                        Math.min(next.time - position, ISSUE_MESSAGES_PERIOD_MS)
                );
            }
        }
    };

    RecordedMessagesHelper(SocketHelperListener listener, Executor executor) {
        this.adapter = new MessagesListenerAdapter(listener);
        this.executor = executor;
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * @return messages which should be shown immediately
     */
    public List<WMessage> seekTo(int pos) {
        // Walks the list from the start up to pos: ordinary messages at or before pos are
        // collected for the caller, likes are dropped, and only the last karaoke request is kept
        // and replayed so the karaoke state matches the new position.
        WMessageKaraokeReq req = karaokeStopMessage; // stop current karaoke

        List<TimedMessage> messages = this.currentMessages;
        // With no archive loaded, the seek sends nothing and does not restart ticking.
        if (messages == null || messages.isEmpty()) {
            return Collections.emptyList();
        }

        int i = 0;
        // Defaults to past the end for when every message lies at or before pos. Example: times
        // 100, 200, 300 with pos 250 stop the loop at index 2, so the first two messages are
        // returned.
        currentMessageIndex = messages.size();
        List<WMessage> reply = new ArrayList<>(currentMessageIndex);
        while (i < messages.size()) {
            TimedMessage msg = messages.get(i);
            if (msg.time > pos) {
                currentMessageIndex = i;
                break;
            }
            if (msg.msg instanceof WMessageKaraokeReq) {
                req = (WMessageKaraokeReq) msg.msg;
            }
            if (!(msg.msg instanceof WMessageLike) && !(msg.msg instanceof WMessageKaraokeReq)) {
                reply.add(msg.msg);
            }
            i++;
        }
        // Sent on every seek that reaches this point; any queued tick is removed before a new one
        // is scheduled 100 ms later, so only one tick chain runs from the new index.
        adapter.processMessage(req);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, ISSUE_MESSAGES_PERIOD_MS);
        return reply;
    }

    /**
     * Requesting the URL already loaded or loading does nothing; a new URL cancels pending ticks
     * and downloads on the executor, off the handler's thread.
     */
    void loadComments(final String url) {
        if (TextUtils.equals(commentsUrl, url)) {
            return;
        }

        closed = false;
        commentsUrl = url;
        handler.removeCallbacksAndMessages(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadCommentsArchive(url);
            }
        });
    }

    private void loadCommentsArchive(final String url) {
        String data;
        try {
            data = readData(url);
        } catch (IOException e) {
            if (WebSocketHelper.LOG_ENABLED) {
                Log.e("streamer-chat", "err", e);
            }
            // A download failure installs an empty list, so playback stays idle without ticks; a
            // parse failure installs null instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    commentsResponse(url, new ArrayList<TimedMessage>());
                }
            });
            return;
        }

        parseCommentsArchive(url, data);
    }

    /**
     * Always reads the body through GZIPInputStream, so a response that is not gzip makes that
     * constructor throw IOException. Lines are joined without separators, which leaves the JSON
     * text intact.
     */
    private String readData(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.connect();
        InputStream is = connection.getInputStream();

        try {
            is = new GZIPInputStream(is);
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } finally {
            // is refers to the gzip wrapper once built, or to the raw stream if the wrapper's
            // constructor threw, so the connection's stream is closed in both cases.
            is.close();
            connection.disconnect();
        }
    }

    private void parseCommentsArchive(final String url, String data) {
        Exception err;
        try {
            JSONArray array = new JSONArray(data);
            List<TimedMessage> list = new ArrayList<>(array.length());

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    // Entries with no timestamp, or a zero one, are logged and skipped, as are
                    // entries WReader.parseObj cannot turn into a message.
                    long timestamp = object.optLong("timestamp");
                    if (timestamp != 0) {
                        WMessage msg = WReader.parseObj(object);
                        if (msg != null) {
                            boolean continueNeeded = false;

                            if ("LIKE".equals(msg.type)) {
                                long duration = object.optLong("duration");
                                if (duration > 0) {
                                    continueNeeded = true;
                                    WMessageLike likeMessage = (WMessageLike) msg;
                                    int count = likeMessage.count;

                                    // Two groups per 100 ms of duration, at least one and at most
                                    // one per like. Example: duration 300 and count 10 give
                                    // groupCount 6; the loop yields offsets 250, 200, 150, 100, 50
                                    // and 0 carrying 1, 1, 2, 2, 2 and 2 likes, which sum to 10.
                                    int groupCount = (int) Math.max(
                                            1,
                                            2 * duration / ISSUE_MESSAGES_PERIOD_MS
                                    );
                                    groupCount = Math.min(groupCount, likeMessage.count);

                                    // spread the likes over the duration in evenly timed groups
                                    for (int remained = groupCount; remained > 0; remained--) {
                                        // Groups are added from the latest offset back to the
                                        // original timestamp; the sort below puts them in order.
                                        long groupTimestamp = timestamp + (remained - 1) *
                                                duration / groupCount;
                                        // The last group (remained 1) takes everything left, so
                                        // the group counts always sum to the original count.
                                        int groupMessageCount = count / remained;
                                        count -= groupMessageCount;
                                        list.add(
                                                new TimedMessage(
                                                        groupTimestamp,
                                                        new WMessageLike(
                                                                0, groupMessageCount
                                                        )
                                                )
                                        );
                                    }
                                }
                            }

                            // A like with positive duration but count 0 gets groupCount 0, so it
                            // adds no entry at all.
                            if(!continueNeeded) {
                                list.add(new TimedMessage(timestamp, msg));
                            }
                        }
                    } else {
                        if (WebSocketHelper.LOG_ENABLED) {
                            Log.e("streamer-chat", String.format("Timestamp is absent: %s", object));
                        }
                    }
                } else {
                    if (WebSocketHelper.LOG_ENABLED) {
                        Log.e("streamer-chat", "Null array entry");
                    }
                }
            }

            // Collections.sort is stable, so messages sharing a timestamp keep their archive
            // order.
            Collections.sort(list);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    commentsResponse(url, list);
                }
            });
            return;
        } catch (Exception e) {
            // Any exception while parsing discards the whole archive and leads to a null list
            // being installed.
            err = e;
        }

        if (WebSocketHelper.LOG_ENABLED) {
            Log.e("streamer-chat", "err", err);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                commentsResponse(url, null);
            }
        });
    }

    /**
     * Reached through handler.post, so it runs on the handler's thread, after any ticks already
     * dispatched there.
     */
    void commentsResponse(String url, List<TimedMessage> msgs) {
        if (closed) {
            return;
        }

        if (!TextUtils.equals(url, commentsUrl)) {
            if (WebSocketHelper.LOG_ENABLED) {
                Log.e("streamer-chat", String.format("Comments url has changed from %s to %s", url, commentsUrl));
            }
            return;
        }

        // A tick that a seek scheduled on the old list must not run on the new one.
        handler.removeMessages(0);
        currentMessages = msgs;
        // Song ids are reported before ticking starts; covers supplied later through
        // setKaraokeCovers are written into these same message objects.
        getKaraokeTracksIds(currentMessages);
        currentMessageIndex = 0;
        if (currentMessages != null && !currentMessages.isEmpty()) {
            handler.sendEmptyMessageDelayed(0, ISSUE_MESSAGES_PERIOD_MS);
        }
    }

    /**
     * Collects the song id of every karaoke start message in time order, duplicates included, and
     * hands them over only if there is at least one and a callback is set.
     */
    private void getKaraokeTracksIds(List<TimedMessage> msgs) {
        if (msgs == null) {
            return;
        }
        ArrayList<Long> idList = new ArrayList<>();
        for (int i = 0; i < msgs.size(); ++i) {
            if (isKaraokeStartMessage(msgs.get(i).msg)) {
                idList.add(((WMessageKaraokeReq) msgs.get(i).msg).songInfo.songId);
            }
        }

        if (idList.size() > 0 && karaokeCallback != null) {
            karaokeCallback.load(idList);
        }
    }

    /**
     * Writes each start message's cover into its songInfo in place, so later ticks and seeks
     * deliver it with pictureUrl set. A song missing from covers gets null, since
     * LongSparseArray.get returns null for absent keys. currentMessages must be non-null here.
     */
    void setKaraokeCovers(LongSparseArray<String> covers) {
        for (int i = 0; i < currentMessages.size(); ++i) {
            WMessage msg = currentMessages.get(i).msg;
            if (isKaraokeStartMessage(msg)) {
                long trackId = ((WMessageKaraokeReq) msg).songInfo.songId;
                ((WMessageKaraokeReq) currentMessages.get(i).msg).songInfo.pictureUrl = covers.get(trackId);
            }
        }
    }

    /**
     * Checks the type first so the casts only run on SYSTEM messages; a SYSTEM message with
     * systemType KARAOKE_SONG is cast to WMessageKaraokeReq.
     */
    private boolean isKaraokeStartMessage(WMessage msg) {
        return  msg.type.equals("SYSTEM") &&
                ((WMessageSystem) msg).systemType.equals("KARAOKE_SONG") &&
                !((WMessageKaraokeReq) msg).karaokeType.equals("STOP");

    }

    /**
     * Clearing commentsUrl means a later loadComments with the same URL downloads again instead of
     * returning early.
     */
    public void close() {
        closed = true;
        commentsUrl = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Must be set before an archive response arrives to receive that archive's song ids; it is not
     * called again for a list already installed.
     */
    public void setKaraokeCallback(ILoadKaraokeTracks callback) {
        karaokeCallback = callback;
    }
}
