/*
 * Part of the stand-in for the platforms' servers: the OK REST API (fb.do and apiok paths), its
 * sign-in page and the live chat WebSocket. Not part of the app.
 */
package com.zenvatix.replacement;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvatix.replacement.PlatformServer.Request;
import com.zenvatix.replacement.PlatformServer.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static com.zenvatix.replacement.PlatformServer.map;

public final class Ok {
    static final class User {
        final String uid;
        final String login;
        final String firstName;
        final String lastName;

        User(String uid, String login) {
            this.uid = uid;
            this.login = login;
            this.firstName = Character.toUpperCase(login.charAt(0)) + login.substring(1);
            this.lastName = "Local";
        }

        String pic() {
            return PlatformServer.httpBase() + "/ok/img/" + uid + ".png";
        }

        Map<String, Object> info() {
            return map("firstName", firstName, "lastName", lastName, "avatarUrl", pic(), "gender", 1);
        }
    }

    static final class Group {
        final String gid;
        final String name;
        final Map<String, String> members = new ConcurrentHashMap<>();

        Group(String gid, String name) {
            this.gid = gid;
            this.name = name;
        }
    }

    static final class Session {
        final User user;
        final String secret;

        Session(User user, String secret) {
            this.user = user;
            this.secret = secret;
        }
    }

    /** One broadcast and its chat. */
    public final class Live {
        public final String videoId;
        final User streamer;
        final Group group;
        public final String title;
        public final String description;
        public final boolean restricted;
        final String streamKey = PlatformServer.token();
        final String loginString = PlatformServer.token();
        final List<WebSockets.Conn> conns = new CopyOnWriteArrayList<>();
        final List<Map<String, Object>> history = new CopyOnWriteArrayList<>();
        final Map<String, User> online = new ConcurrentHashMap<>();
        int anonymous;
        int likes;

        Live(String videoId, User streamer, Group group, String title, String description, boolean restricted) {
            this.videoId = videoId;
            this.streamer = streamer;
            this.group = group;
            this.title = title;
            this.description = description;
            this.restricted = restricted;
        }

        /** Viewers in the chat, signed in or not. */
        public int onlines() {
            return online.size() + anonymous;
        }

        /** The group it is broadcast in, or null for the streamer's own page. */
        public String groupId() {
            return group == null ? null : group.gid;
        }

        void broadcast(Map<String, Object> message) {
            String text = PlatformServer.GSON.toJson(message);
            for (WebSockets.Conn c : conns) {
                if (c.state != null) c.send(text);
            }
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    final Map<String, Live> lives = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(570000000000L);

    void reset() {
        users.clear();
        sessions.clear();
        groups.clear();
        lives.clear();
    }

    /**
     * The local account with this login, made on first use with two groups it administers.
     */
    public synchronized String account(String login) {
        User u = users.get(login);
        if (u == null) {
            u = new User(String.valueOf(ids.incrementAndGet()), login);
            users.put(login, u);
            addGroup(login, u.firstName + "'s club");
            addGroup(login, u.firstName + "'s news");
        }
        return u.uid;
    }

    /** A group that {@code login} administers. Returns its id. */
    public String addGroup(String login, String name) {
        account(login);
        Group g = new Group(String.valueOf(ids.incrementAndGet()), name);
        g.members.put(users.get(login).uid, "ADMIN");
        groups.put(g.gid, g);
        return g.gid;
    }

    /** Signs {@code login} in as the sign-in page does; returns {access_token, session_secret_key}. */
    public String[] signIn(String login) {
        account(login);
        String token = PlatformServer.token();
        String secret = PlatformServer.token();
        sessions.put(token, new Session(users.get(login), secret));
        return new String[]{token, secret};
    }

    /** Ends every session of {@code login}, as a sign-out elsewhere or an expired token would. */
    public void expireSessions(String login) {
        sessions.values().removeIf(s -> s.user != null && s.user.login.equals(login));
    }

    /** The newest broadcast, or null. */
    public Live latestLive() {
        Live latest = null;
        for (Live l : lives.values()) {
            if (latest == null || Long.parseLong(l.videoId) > Long.parseLong(latest.videoId)) latest = l;
        }
        return latest;
    }

    public Live live(String videoId) {
        return lives.get(videoId);
    }

    /** A viewer opens the broadcast page: the streamer's chat sees them join. */
    public void viewerJoins(String videoId, String viewerLogin) {
        Live live = lives.get(videoId);
        account(viewerLogin);
        User u = users.get(viewerLogin);
        synchronized (live) {
            if (live.online.put(u.uid, u) != null) return;
        }
        live.broadcast(map("type", "SYSTEM", "systemType", "CONNECT", "userId", u.uid, "userInfo", u.info(),
                "status", "CONNECT", "owner", false));
        live.broadcast(map("type", "SYSTEM", "systemType", "ONLINES", "onlines", live.onlines()));
    }

    public void viewerLeaves(String videoId, String viewerLogin) {
        Live live = lives.get(videoId);
        User u = users.get(viewerLogin);
        if (u == null || live.online.remove(u.uid) == null) return;
        live.broadcast(map("type", "SYSTEM", "systemType", "CONNECT", "userId", u.uid, "userInfo", u.info(),
                "status", "DISCONNECT", "owner", false));
        live.broadcast(map("type", "SYSTEM", "systemType", "ONLINES", "onlines", live.onlines()));
    }

    /** A viewer who is not signed in starts watching. */
    public void anonymousJoins(String videoId) {
        Live live = lives.get(videoId);
        synchronized (live) {
            live.anonymous++;
        }
        live.broadcast(map("type", "SYSTEM", "systemType", "ONLINES", "onlines", live.onlines()));
    }

    /** A viewer's comment in the broadcast's chat (the viewer joins first if not watching). */
    public void viewerComments(String videoId, String viewerLogin, String text) {
        viewerJoins(videoId, viewerLogin);
        text(lives.get(videoId), users.get(viewerLogin), text);
    }

    /** A viewer's likes. */
    public void viewerLikes(String videoId, int count) {
        Live live = lives.get(videoId);
        synchronized (live) {
            live.likes += count;
        }
        live.broadcast(map("type", "LIKE", "seq", 0, "count", count));
    }

    private void text(Live live, User u, String text) {
        Map<String, Object> m = map("type", "TEXT", "seq", live.history.size() + 1, "text", text, "userId", u.uid,
                "userInfo", u.info());
        live.history.add(m);
        live.broadcast(m);
    }

    /** Everything under /ok/: the API, the sign-in page, avatars, and viewer actions. */
    Response http(Request r) throws Exception {
        String p = r.path;
        if (p.startsWith("/ok/api/")) return api(r, p.substring("/ok/api/".length()));
        if (p.startsWith("/ok/oauth/authorize")) return authorize(r);
        if (p.startsWith("/ok/img/")) return PlatformServer.png();
        if (p.startsWith("/ok/viewer/")) return viewer(r, p.substring("/ok/viewer/".length()));
        return null;
    }

    private Response authorize(Request r) {
        String login = r.param("login");
        if (login == null) return PlatformServer.signInPage(r, "OK");
        String[] tokens = signIn(login);
        // A login parameter alone signs in, with no password or client_id check, unlike OK's
        // sign-in; response_type is ignored and the tokens always come back in the fragment, as
        // OK's token flow returns them.
        return Response.redirect(PlatformServer.withParams(r.param("redirect_uri", ""), '#',
                map("access_token", tokens[0], "session_secret_key", tokens[1], "expires_in", 2592000)));
    }

    /** /ok/viewer/{join|leave|comment|like}?video_id=&amp;login=&amp;text=&amp;count= */
    private Response viewer(Request r, String action) {
        Live live = r.param("video_id") == null ? latestLive() : lives.get(r.param("video_id"));
        if (live == null) return Response.json(404, map("error", "no such broadcast"));
        String login = r.param("login", "viewer");
        switch (action) {
            case "join":
                viewerJoins(live.videoId, login);
                break;
            case "leave":
                viewerLeaves(live.videoId, login);
                break;
            case "comment":
                viewerComments(live.videoId, login, r.param("text", ""));
                break;
            case "like":
                viewerLikes(live.videoId, Integer.parseInt(r.param("count", "1")));
                break;
            default:
                return null;
        }
        return Response.json(200, map("video_id", live.videoId, "onlines", live.onlines()));
    }

    private static Response error(int code, String msg) {
        return Response.json(200, map("error_code", code, "error_data", null, "error_msg", msg))
                .header("Invocation-Error", String.valueOf(code));
    }

    private Response api(Request r, String path) throws Exception {
        String method = r.param("method");
        if (method == null) method = path.replace('/', '.');
        // Any non-empty application_key passes here, while OK rejects a key that no registered
        // application owns.
        if (r.param("application_key", "").isEmpty()) return error(101, "PARAM_API_KEY : No application key");
        if (method.equals("auth.anonymLogin")) {
            String key = PlatformServer.token();
            String secret = PlatformServer.token();
            sessions.put(key, new Session(null, secret));
            return Response.json(200, map("uid", null, "session_key", key, "session_secret_key", secret,
                    "api_server", PlatformServer.httpBase() + "/ok/api/"));
        }
        String token = r.param("access_token", r.param("session_key"));
        Session s = token == null ? null : sessions.get(token);
        if (s == null) return error(102, "PARAM_SESSION_EXPIRED : Session expired");
        String sig = r.param("sig");
        // Only requests that carry access_token have sig checked here, while OK also requires a
        // valid sig on session_key calls.
        if (r.param("access_token") != null && (sig == null || !sig.equals(sign(r.params, s.secret)))) {
            return error(104, "PARAM_SIGNATURE : Invalid signature");
        }
        if (method.startsWith("log.")) return Response.json(200, true);
        User u = s.user;
        if (u == null) return error(453, "SESSION_REQUIRED : User session required");
        switch (method) {
            case "users.getLoggedInUser":
                return Response.json(200, u.uid);
            case "users.getCurrentUser":
                // Gender is always male and the last name always Local here, while OK returns the
                // user's own profile data.
                return Response.json(200, map("uid", u.uid, "first_name", u.firstName, "last_name", u.lastName,
                        "name", u.firstName + " " + u.lastName, "gender", "male", "pic190x190", u.pic()));
            case "group.getUserGroupsInfo": {
                String statuses = r.param("statuses", "ADMIN,MODERATOR,ACTIVE");
                List<Map<String, Object>> list = new ArrayList<>();
                List<Group> sorted = new ArrayList<>(groups.values());
                sorted.sort((a, b) -> Long.compare(Long.parseLong(a.gid), Long.parseLong(b.gid)));
                for (Group g : sorted) {
                    String status = g.members.get(u.uid);
                    if (status != null && statuses.contains(status)) {
                        list.add(map("groupId", g.gid, "userId", u.uid, "status", status, "name", g.name,
                                "main_photo", map("pic240min", PlatformServer.httpBase() + "/ok/img/g" + g.gid + ".png")));
                    }
                }
                return Response.json(200, map("userGroups", list));
            }
            case "video.createLiveStream": {
                String title = r.param("title", "");
                if (title.isEmpty()) return error(100, "PARAM : Missing required parameter title");
                Group g = null;
                if (r.param("gid") != null) {
                    g = groups.get(r.param("gid"));
                    if (g == null || g.members.get(u.uid) == null) return error(10, "PERMISSION_DENIED : Not a group admin");
                }
                Live live = new Live(String.valueOf(ids.incrementAndGet()), u, g, title, r.param("description", ""),
                        Boolean.parseBoolean(r.param("restricted", "false")));
                lives.put(live.videoId, live);
                return Response.json(200, map("video_id", live.videoId,
                        "streamServer", "rtmp://" + PlatformServer.HOST + ":1935/ok/", "streamKey", live.streamKey,
                        "login_string", live.loginString,
                        "chat_server", PlatformServer.HOST + ":" + PlatformServer.WSS_PORT + "/ok/chat/" + live.videoId));
            }
            default:
                return error(3, "METHOD : Method " + method + " does not exist");
        }
    }

    /** md5 of the sorted k=v pairs without sig and access_token, then the session secret. */
    static String sign(Map<String, String> params, String secret) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sig") && !e.getKey().equals("access_token")) {
                text.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        byte[] d = MessageDigest.getInstance("MD5").digest((text + secret).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** The chat of one broadcast: wss://localhost:18443/ok/chat/{video id}. */
    WebSockets.Handler chat(String videoId) {
        Live live = lives.get(videoId);
        if (live == null) return null;
        return new WebSockets.Handler() {
            @Override
            public void onOpen(WebSockets.Conn c) {
                live.conns.add(c);
            }

            @Override
            public void onText(WebSockets.Conn c, String text) {
                JsonObject m = JsonParser.parseString(text).getAsJsonObject();
                String type = m.has("type") ? m.get("type").getAsString() : "";
                String systemType = m.has("systemType") ? m.get("systemType").getAsString() : "";
                String seq = m.has("seq") ? m.get("seq").getAsString() : "0";
                if (c.state == null && !systemType.equals("LOGIN")) {
                    c.send(PlatformServer.GSON.toJson(map("type", "SYSTEM", "systemType", "ERROR", "seq", seq,
                            "error", "NOT_LOGGED_IN", "message", "login first")));
                    return;
                }
                if (systemType.equals("LOGIN")) {
                    login(c, m, seq);
                } else if (systemType.equals("NAMES")) {
                    List<Map<String, Object>> infos = new ArrayList<>();
                    for (User u : live.online.values()) {
                        Map<String, Object> info = new LinkedHashMap<>(u.info());
                        info.put("id", u.uid);
                        infos.add(info);
                    }
                    c.send(PlatformServer.GSON.toJson(map("type", "SYSTEM", "systemType", "NAMES", "seq", seq,
                            "totalCount", live.onlines(), "anonCount", live.anonymous, "uniqueCount", live.online.size(),
                            "userInfos", infos)));
                } else if (type.equals("TEXT") && c.state instanceof User) {
                    text(live, (User) c.state, m.has("text") ? m.get("text").getAsString() : "");
                } else if (type.equals("LIKE")) {
                    viewerLikes(live.videoId, m.has("count") ? m.get("count").getAsInt() : 1);
                }
            }

            @Override
            public void onClose(WebSockets.Conn c) {
                live.conns.remove(c);
                if (c.state instanceof User && c.state != live.streamer) {
                    viewerLeaves(live.videoId, ((User) c.state).login);
                } else if ("anonymous".equals(c.state)) {
                    synchronized (live) {
                        live.anonymous--;
                    }
                    live.broadcast(map("type", "SYSTEM", "systemType", "ONLINES", "onlines", live.onlines()));
                }
            }

            /** The streamer logs in with the broadcast's login string; a viewer with an access token. */
            private void login(WebSockets.Conn c, JsonObject m, String seq) {
                String loginString = m.has("loginString") ? m.get("loginString").getAsString() : "";
                boolean owner = loginString.equals(live.loginString);
                Session s = owner ? null : sessions.get(loginString);
                User u = owner ? live.streamer : s == null ? null : s.user;
                int count = m.has("historyCount") ? Integer.parseInt(m.get("historyCount").getAsString()) : 20;
                List<Map<String, Object>> history = new ArrayList<>(live.history);
                history = history.subList(Math.max(0, history.size() - count), history.size());
                c.state = u != null ? u : "anonymous";
                c.send(PlatformServer.GSON.toJson(map("type", "SYSTEM", "systemType", "LOGIN", "seq", seq,
                        "userId", u == null ? "" : u.uid, "anonymous", u == null, "owner", owner,
                        "messagesBlocked", false, "userBlocked", false, "onlines", live.onlines(), "history", history,
                        "permissions", owner ? List.of("DELETE_MESSAGES", "BLOCK_CHAT", "BLOCK_USERS") : List.of())));
                if (u == null) {
                    synchronized (live) {
                        live.anonymous++;
                    }
                    live.broadcast(map("type", "SYSTEM", "systemType", "ONLINES", "onlines", live.onlines()));
                } else if (!owner) {
                    viewerJoins(live.videoId, u.login);
                }
            }
        };
    }
}
