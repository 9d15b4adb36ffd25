/*
 * Part of the stand-in for the platforms' servers: the YouTube Data API v3 calls the app makes
 * (https://www.googleapis.com/youtube/v3/...), Google's sign-in page and token endpoint. Not part
 * of the app.
 */
package com.zenvatix.replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenvatix.replacement.PlatformServer.Request;
import com.zenvatix.replacement.PlatformServer.Response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static com.zenvatix.replacement.PlatformServer.map;

public final class YouTube {
    static final class Channel {
        final String id;
        final String login;
        final String title;
        volatile String liveBlockReason;

        Channel(String id, String login) {
            this.id = id;
            this.login = login;
            this.title = Character.toUpperCase(login.charAt(0)) + login.substring(1) + " channel";
        }
    }

    /** A live broadcast resource; its JSON is kept as the API returns it. */
    public static final class Broadcast {
        public final String id;
        final Channel channel;
        final JsonObject json;

        Broadcast(String id, Channel channel, JsonObject json) {
            this.id = id;
            this.channel = channel;
            this.json = json;
        }

        public String lifeCycleStatus() {
            return json.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
        }

        public String title() {
            return json.getAsJsonObject("snippet").get("title").getAsString();
        }

        public String boundStreamId() {
            JsonElement e = json.getAsJsonObject("contentDetails").get("boundStreamId");
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    static final class Stream {
        final String id;
        final Channel channel;
        final JsonObject json;
        final String key;

        Stream(String id, Channel channel, JsonObject json, String key) {
            this.id = id;
            this.channel = channel;
            this.json = json;
            this.key = key;
        }
    }

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Channel> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    final Map<String, Broadcast> broadcasts = new ConcurrentHashMap<>();
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);

    void reset() {
        channels.clear();
        tokens.clear();
        codes.clear();
        broadcasts.clear();
        streams.clear();
    }

    private Channel channel(String login) {
        return channels.computeIfAbsent(login, l -> new Channel("UC" + PlatformServer.token().substring(0, 22), l));
    }

    /** Signs {@code login} in and returns an access token (what the token endpoint would give). */
    public String signIn(String login) {
        String token = "ya29." + PlatformServer.token();
        tokens.put(token, channel(login));
        return token;
    }

    /**
     * From now on the channel may not go live: liveBroadcasts.insert answers 403 with this reason
     * (e.g. liveStreamingNotEnabled, livePermissionBlocked, insufficientLivePermissions,
     * userRequestsExceedRateLimit); null allows it again.
     */
    public void forbidLive(String login, String reason) {
        channel(login).liveBlockReason = reason;
    }

    public Broadcast broadcast(String id) {
        return broadcasts.get(id);
    }

    public Broadcast latestBroadcast() {
        Broadcast latest = null;
        for (Broadcast b : broadcasts.values()) {
            if (latest == null || b.id.compareTo(latest.id) > 0) latest = b;
        }
        return latest;
    }

    /** The ingest receives video for this stream name: the stream turns active, bound broadcasts go live. */
    boolean publish(String streamName) {
        for (Stream s : streams.values()) {
            if (s.key.equals(streamName)) {
                s.json.getAsJsonObject("status").addProperty("streamStatus", "active");
                s.json.getAsJsonObject("status").getAsJsonObject("healthStatus").addProperty("status", "good");
                for (Broadcast b : broadcasts.values()) {
                    if (s.id.equals(b.boundStreamId())
                            && b.json.getAsJsonObject("contentDetails").get("enableAutoStart").getAsBoolean()
                            && !b.lifeCycleStatus().equals("complete")) {
                        // Auto-start jumps straight to live here, with no liveStarting step in
                        // between as on YouTube.
                        b.json.getAsJsonObject("status").addProperty("lifeCycleStatus", "live");
                        b.json.getAsJsonObject("snippet").addProperty("actualStartTime", Instant.now().toString());
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static Response error(int code, String reason, String message, String domain) {
        Map<String, Object> e = map("message", message, "domain", domain, "reason", reason);
        return Response.json(code, map("error", map("code", code, "message", message, "errors", List.of(e))));
    }

    private static Response list(String kind, List<JsonObject> items) {
        return Response.json(200, map("kind", kind, "etag", PlatformServer.token(),
                "pageInfo", map("totalResults", items.size(), "resultsPerPage", items.size()), "items", items));
    }

    /** /youtube/v3/{resource}[/{action}] */
    Response api(Request r) {
        String path = r.path.substring("/youtube/v3/".length());
        String token = r.param("oauth_token", r.authorization());
        Channel ch = token == null ? null : tokens.get(token);
        if (ch == null) return error(401, "authError", "Invalid Credentials", "global");
        String id = r.param("id");
        // Only the token is checked before dispatch: the part parameter and filters such as mine
        // are never read, and whole resources come back whatever parts were asked for, where the
        // real API rejects a call without part and trims each answer to the parts named.
        switch (r.method + " " + path) {
            case "POST liveBroadcasts": {
                if (ch.liveBlockReason != null) {
                    return error(403, ch.liveBlockReason, "The user is not enabled for live streaming.", "youtube.liveBroadcast");
                }
                JsonObject b = r.json().getAsJsonObject();
                JsonObject snippet = b.getAsJsonObject("snippet");
                JsonObject status = b.getAsJsonObject("status");
                if (snippet == null || !snippet.has("title") || !snippet.has("scheduledStartTime") || status == null) {
                    return error(400, "invalidValue", "Required snippet.title, snippet.scheduledStartTime, status", "youtube.liveBroadcast");
                }
                String bid = String.format("b%010d", ids.getAndIncrement());
                b.addProperty("id", bid);
                b.addProperty("kind", "youtube#liveBroadcast");
                snippet.addProperty("channelId", ch.id);
                snippet.addProperty("publishedAt", Instant.now().toString());
                snippet.addProperty("liveChatId", "chat" + bid);
                status.addProperty("lifeCycleStatus", "created");
                status.addProperty("recordingStatus", "notRecording");
                if (!b.has("contentDetails")) b.add("contentDetails", new JsonObject());
                JsonObject cd = b.getAsJsonObject("contentDetails");
                if (!cd.has("enableAutoStart")) cd.addProperty("enableAutoStart", false);
                broadcasts.put(bid, new Broadcast(bid, ch, b));
                return Response.json(200, b);
            }
            case "DELETE liveBroadcasts": {
                Broadcast b = id == null ? null : broadcasts.get(id);
                if (b == null || b.channel != ch) return error(404, "liveBroadcastNotFound", "Broadcast not found", "youtube.liveBroadcast");
                broadcasts.remove(id);
                return new Response(204, "application/json", "");
            }
            case "GET liveBroadcasts": {
                List<JsonObject> items = new ArrayList<>();
                for (Broadcast b : broadcasts.values()) {
                    // Every broadcast of the channel comes back in one page, with broadcastStatus
                    // and maxResults ignored and no nextPageToken, unlike the real list call,
                    // which filters by status and pages its results.
                    if (b.channel == ch && (id == null || List.of(id.split(",")).contains(b.id))) items.add(b.json);
                }
                return list("youtube#liveBroadcastListResponse", items);
            }
            case "POST liveBroadcasts/bind": {
                Broadcast b = id == null ? null : broadcasts.get(id);
                if (b == null || b.channel != ch) return error(404, "liveBroadcastNotFound", "Broadcast not found", "youtube.liveBroadcast");
                Stream s = r.param("streamId") == null ? null : streams.get(r.param("streamId"));
                if (r.param("streamId") != null && (s == null || s.channel != ch)) {
                    return error(404, "liveStreamNotFound", "Stream not found", "youtube.liveBroadcast");
                }
                b.json.getAsJsonObject("contentDetails").addProperty("boundStreamId", s == null ? null : s.id);
                if (b.lifeCycleStatus().equals("created") && s != null) {
                    b.json.getAsJsonObject("status").addProperty("lifeCycleStatus", "ready");
                }
                return Response.json(200, b.json);
            }
            case "POST liveBroadcasts/transition": {
                Broadcast b = id == null ? null : broadcasts.get(id);
                if (b == null || b.channel != ch) return error(404, "liveBroadcastNotFound", "Broadcast not found", "youtube.liveBroadcast");
                String to = r.param("broadcastStatus", "");
                String from = b.lifeCycleStatus();
                if (from.equals(to)) return error(403, "redundantTransition", "Redundant transition", "youtube.liveBroadcast");
                // Transitions take effect at once: there is no testStarting or liveStarting step,
                // and the bound stream need not be active, while the real API passes through those
                // steps and refuses testing or live without an active stream.
                boolean allowed = (to.equals("testing") && from.equals("ready"))
                        || (to.equals("live") && (from.equals("ready") || from.equals("testing")))
                        || (to.equals("complete") && (from.equals("live") || from.equals("testing")));
                if (!allowed) return error(403, "invalidTransition", "Invalid transition", "youtube.liveBroadcast");
                b.json.getAsJsonObject("status").addProperty("lifeCycleStatus", to);
                b.json.getAsJsonObject("snippet").addProperty(to.equals("complete") ? "actualEndTime" : "actualStartTime",
                        Instant.now().toString());
                return Response.json(200, b.json);
            }
            case "POST liveStreams": {
                JsonObject s = r.json().getAsJsonObject();
                JsonObject cdn = s.getAsJsonObject("cdn");
                if (!s.has("snippet") || cdn == null) {
                    return error(400, "invalidValue", "Required snippet and cdn", "youtube.liveStream");
                }
                String sid = String.format("s%010d", ids.getAndIncrement());
                String key = "yt-" + PlatformServer.token().substring(0, 16);
                s.addProperty("id", sid);
                s.addProperty("kind", "youtube#liveStream");
                s.getAsJsonObject("snippet").addProperty("channelId", ch.id);
                cdn.add("ingestionInfo", PlatformServer.GSON.toJsonTree(map("streamName", key,
                        "ingestionAddress", "rtmp://" + PlatformServer.HOST + ":1935/live2",
                        "backupIngestionAddress", "rtmp://" + PlatformServer.HOST + ":1935/live2?backup=1")));
                s.add("status", PlatformServer.GSON.toJsonTree(map("streamStatus", "ready", "healthStatus", map("status", "noData"))));
                streams.put(sid, new Stream(sid, ch, s, key));
                return Response.json(200, s);
            }
            case "GET liveStreams": {
                PlatformServer.scanIngest(this::publish);
                List<JsonObject> items = new ArrayList<>();
                for (Stream s : streams.values()) {
                    if (s.channel == ch && (id == null || List.of(id.split(",")).contains(s.id))) items.add(s.json);
                }
                return list("youtube#liveStreamListResponse", items);
            }
            case "GET channels": {
                String thumb = PlatformServer.httpBase() + "/google/img/" + ch.id + ".png";
                Map<String, Object> size = map("url", thumb, "width", 240, "height", 240);
                // Ignores id, mine and part and always answers with the token's own channel.
                return list("youtube#channelListResponse", List.of(PlatformServer.GSON.toJsonTree(map(
                        "kind", "youtube#channel", "id", ch.id, "snippet", map("title", ch.title, "description", "",
                                "thumbnails", map("default", size, "medium", size, "high", size)))).getAsJsonObject()));
            }
            default:
                return error(404, "notFound", "Not Found", "global");
        }
    }

    /**
     * /google/o/oauth2/auth (sign-in page, redirects with ?code=), /google/token (code for an access
     * token), /google/img/… pictures.
     */
    Response auth(Request r) {
        if (r.path.startsWith("/google/img/")) return PlatformServer.png();
        if (r.path.equals("/google/token")) {
            // No client_id, client_secret or redirect_uri is checked here, while Google's token
            // endpoint checks the client and the redirect_uri before giving a token.
            String login = "authorization_code".equals(r.param("grant_type")) ? codes.remove(r.param("code", "")) : null;
            if (login == null) return Response.json(400, map("error", "invalid_grant", "error_description", "Bad Request"));
            return Response.json(200, map("access_token", signIn(login), "expires_in", 3599,
                    "scope", "https://www.googleapis.com/auth/youtube", "token_type", "Bearer"));
        }
        if (r.path.startsWith("/google/o/oauth2/auth")) {
            String login = r.param("login");
            if (login == null) return PlatformServer.signInPage(r, "Google");
            String code = "4/" + PlatformServer.token();
            codes.put(code, login);
            return Response.redirect(PlatformServer.withParams(r.param("redirect_uri", ""), '?',
                    map("code", code, "scope", r.param("scope"), "state", r.param("state"))));
        }
        return null;
    }
}
