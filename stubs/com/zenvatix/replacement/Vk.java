/*
 * Part of the stand-in for the platforms' servers: the VK API methods the app and the VK SDK call
 * (https://api.vk.com/method/{name}) and the OAuth page (https://oauth.vk.com/authorize). Not part
 * of the app.
 */
package com.zenvatix.replacement;

import com.zenvatix.replacement.PlatformServer.Request;
import com.zenvatix.replacement.PlatformServer.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static com.zenvatix.replacement.PlatformServer.map;

public final class Vk {
    static final class User {
        final long id;
        final String login;
        final String firstName;

        User(long id, String login) {
            this.id = id;
            this.login = login;
            this.firstName = Character.toUpperCase(login.charAt(0)) + login.substring(1);
        }

        String photo(int size) {
            return PlatformServer.httpBase() + "/vk/img/u" + id + "_" + size + ".png";
        }

        Map<String, Object> profile() {
            return map("id", id, "first_name", firstName, "last_name", "Local", "photo_50", photo(50),
                    "photo_100", photo(100), "photo_200_orig", photo(200));
        }
    }

    static final class Group {
        final long id;
        final String name;
        final Set<Long> editors = ConcurrentHashMap.newKeySet();

        Group(long id, String name) {
            this.id = id;
            this.name = name;
        }

        String photo(int size) {
            return PlatformServer.httpBase() + "/vk/img/g" + id + "_" + size + ".png";
        }
    }

    /** A live video, its wall post and what viewers did with them. */
    public static final class Video {
        public final long ownerId;
        public final long videoId;
        public final long postId;
        public final String name;
        final String description;
        final String streamKey = PlatformServer.token();
        volatile boolean live = true;
        final List<Map<String, Object>> comments = new CopyOnWriteArrayList<>();
        final Set<Long> likes = ConcurrentHashMap.newKeySet();
        final Set<Long> spectators = ConcurrentHashMap.newKeySet();
        final Set<Long> seen = ConcurrentHashMap.newKeySet();

        Video(long ownerId, long videoId, long postId, String name, String description) {
            this.ownerId = ownerId;
            this.videoId = videoId;
            this.postId = postId;
            this.name = name;
            this.description = description;
        }

        public boolean isLive() {
            return live;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Group> groups = new ConcurrentHashMap<>();
    private final List<Video> videos = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(100000);

    void reset() {
        users.clear();
        tokens.clear();
        groups.clear();
        videos.clear();
    }

    /** The local account with this login, made on first use with two communities it edits. */
    public synchronized long account(String login) {
        User u = users.get(login);
        if (u == null) {
            u = new User(ids.incrementAndGet(), login);
            users.put(login, u);
            addGroup(login, u.firstName + " live");
            addGroup(login, u.firstName + " games");
        }
        return u.id;
    }

    /** A community that {@code login} edits. Returns its (positive) id. */
    public long addGroup(String login, String name) {
        account(login);
        Group g = new Group(ids.incrementAndGet(), name);
        g.editors.add(users.get(login).id);
        groups.put(g.id, g);
        return g.id;
    }

    /** Signs in as the OAuth page does; returns {access_token, user_id}. */
    public String[] signIn(String login) {
        long id = account(login);
        String token = PlatformServer.token();
        tokens.put(token, users.get(login));
        return new String[]{token, String.valueOf(id)};
    }

    public Video latestVideo() {
        return videos.isEmpty() ? null : videos.get(videos.size() - 1);
    }

    /** A viewer's comment under the live video (what video.createComment does for them). */
    public long comment(Video v, String viewerLogin, String text) {
        account(viewerLogin);
        User u = users.get(viewerLogin);
        return addComment(v, u.id, text, null);
    }

    /** A viewer likes the video's wall post. Returns the likes count. */
    public int like(Video v, String viewerLogin) {
        account(viewerLogin);
        v.likes.add(users.get(viewerLogin).id);
        return v.likes.size();
    }

    /** A viewer watches the live video. Returns the spectators count. */
    public int watch(Video v, String viewerLogin) {
        account(viewerLogin);
        v.spectators.add(users.get(viewerLogin).id);
        return v.spectators.size();
    }

    /** A comment whose author is in no profile or group of the answer (a deleted account or community). */
    public long addComment(Video v, long fromId, String text, String stickerId) {
        long id = v.comments.size() + 1;
        Map<String, Object> c = map("id", id, "from_id", fromId, "date", System.currentTimeMillis() / 1000,
                "text", text, "likes", map("count", 0, "user_likes", 0, "can_like", 1));
        if (stickerId != null) {
            String base = PlatformServer.httpBase() + "/vk/img/sticker" + stickerId;
            c.put("attachments", List.of(map("type", "sticker", "sticker", map("id", stickerId,
                    "photo_64", base + "_64.png", "photo_128", base + "_128.png", "photo_256", base + "_256.png"))));
        }
        v.comments.add(c);
        v.seen.add(fromId);
        return id;
    }

    private Video video(String ownerId, String videoId) {
        for (Video v : videos) {
            if (String.valueOf(v.ownerId).equals(ownerId) && String.valueOf(v.videoId).equals(videoId)) return v;
        }
        return null;
    }

    private static Response error(Request r, int code, String msg) {
        List<Map<String, Object>> params = new ArrayList<>();
        r.params.forEach((k, v) -> {
            if (!k.equals("access_token") && !k.equals("sig")) params.add(map("key", k, "value", v));
        });
        return Response.json(200, map("error", map("error_code", code, "error_msg", msg, "request_params", params)));
    }

    private static Response ok(Object response) {
        return Response.json(200, map("response", response));
    }

    /** /method/{name} */
    Response api(Request r) {
        String method = r.path.substring("/method/".length());
        User u = tokens.get(r.param("access_token", ""));
        if (u == null) return error(r, 5, "User authorization failed: invalid access_token.");
        switch (method) {
            case "stats.trackVisitor":
                return ok(1);
            // Every profile carries photo_50, photo_100 and photo_200_orig and a last_name of
            // Local, whatever the fields parameter asks for. VK's users.get returns only the id
            // and names unless fields lists more.
            case "users.get": {
                List<Map<String, Object>> list = new ArrayList<>();
                String ids = r.param("user_ids", r.param("user_id", ""));
                if (ids.isEmpty()) {
                    list.add(u.profile());
                } else {
                    for (User x : users.values()) {
                        for (String id : ids.split(",")) {
                            if (id.trim().equals(String.valueOf(x.id)) || id.trim().equals(x.login)) list.add(x.profile());
                        }
                    }
                }
                return ok(list);
            }
            // Only communities the user edits are listed here, whereas VK's groups.get lists every
            // community the user belongs to. Any filter that names neither editor nor admin gives
            // an empty list in this stub.
            case "groups.get": {
                boolean extended = "1".equals(r.param("extended"));
                String filter = r.param("filter", "");
                long userId = Long.parseLong(r.param("user_id", String.valueOf(u.id)));
                List<Object> items = new ArrayList<>();
                List<Group> sorted = new ArrayList<>(groups.values());
                sorted.sort((a, b) -> Long.compare(a.id, b.id));
                for (Group g : sorted) {
                    if (!g.editors.contains(userId)) continue;
                    if (!filter.isEmpty() && !filter.contains("editor") && !filter.contains("admin")) continue;
                    items.add(extended ? map("id", g.id, "name", g.name, "screen_name", "club" + g.id, "is_closed", 0,
                            "type", "group", "is_admin", 1, "admin_level", 2, "photo_50", g.photo(50),
                            "photo_100", g.photo(100), "photo_200", g.photo(200), "can_upload_video", 1) : g.id);
                }
                return ok(map("count", items.size(), "items", items));
            }
            case "video.startStreaming": {
                long owner;
                if (r.param("group_id") != null) {
                    Group g = groups.get(Long.parseLong(r.param("group_id")));
                    if (g == null || !g.editors.contains(u.id)) return error(r, 15, "Access denied: no access to this group");
                    owner = -g.id;
                } else {
                    owner = Long.parseLong(r.param("owner_id", String.valueOf(u.id)));
                    if (owner != u.id) return error(r, 15, "Access denied");
                }
                for (Video old : videos) {
                    if (old.ownerId == owner) old.live = false;
                }
                Video v = new Video(owner, ids.incrementAndGet(), "1".equals(r.param("wallpost")) ? ids.incrementAndGet() : 0,
                        r.param("name", ""), r.param("description", ""));
                videos.add(v);
                return ok(map("owner_id", owner, "video_id", v.videoId, "post_id", v.postId,
                        "stream", map("url", "rtmp://" + PlatformServer.HOST + ":1935/vk", "key", v.streamKey)));
            }
            case "video.stopStreaming": {
                long owner = r.param("group_id") != null ? -Long.parseLong(r.param("group_id")) : u.id;
                for (Video v : videos) {
                    if (v.ownerId == owner && v.live) {
                        v.live = false;
                        return ok(map("unique_viewers", v.spectators.size()));
                    }
                }
                return error(r, 100, "One of the parameters specified was missing or invalid: no live stream");
            }
            case "video.liveHeartbeat": {
                Video v = video(r.param("owner_id"), r.param("video_id"));
                if (v == null) return error(r, 100, "One of the parameters specified was missing or invalid: video not found");
                return ok(map("spectators", map("count", v.live ? v.spectators.size() : 0)));
            }
            case "video.getComments": {
                Video v = video(r.param("owner_id"), r.param("video_id"));
                if (v == null) return error(r, 100, "One of the parameters specified was missing or invalid: video not found");
                List<Map<String, Object>> all = new ArrayList<>(v.comments);
                if ("desc".equals(r.param("sort"))) java.util.Collections.reverse(all);
                int offset = Integer.parseInt(r.param("offset", "0"));
                // No upper bound is put on count here, while VK's video.getComments allows at most
                // 100 comments per call.
                int count = Integer.parseInt(r.param("count", "20"));
                List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size()));
                Map<String, Object> resp = map("count", all.size(), "items", page);
                if ("1".equals(r.param("extended"))) {
                    Map<Long, Object> profiles = new LinkedHashMap<>();
                    Map<Long, Object> groupsOut = new LinkedHashMap<>();
                    for (Map<String, Object> c : page) {
                        long from = (Long) c.get("from_id");
                        if (from < 0 && groups.containsKey(-from)) {
                            Group g = groups.get(-from);
                            groupsOut.put(g.id, map("id", g.id, "name", g.name, "photo_50", g.photo(50), "photo_100", g.photo(100)));
                        }
                        for (User x : users.values()) {
                            if (x.id == from) profiles.put(x.id, x.profile());
                        }
                    }
                    resp.put("profiles", new ArrayList<>(profiles.values()));
                    resp.put("groups", new ArrayList<>(groupsOut.values()));
                }
                return ok(resp);
            }
            case "video.createComment": {
                Video v = video(r.param("owner_id"), r.param("video_id"));
                if (v == null) return error(r, 100, "One of the parameters specified was missing or invalid: video not found");
                return ok(addComment(v, u.id, r.param("message", ""), r.param("sticker_id")));
            }
            case "wall.getById": {
                List<Map<String, Object>> posts = new ArrayList<>();
                for (String key : r.param("posts", "").split(",")) {
                    for (Video v : videos) {
                        if (key.trim().equals(v.ownerId + "_" + v.postId)) {
                            // The post's date is always 0 in this stub, where VK gives the post's
                            // Unix time.
                            posts.add(map("id", v.postId, "owner_id", v.ownerId, "from_id", v.ownerId, "date", 0,
                                    "text", v.description, "likes", map("count", v.likes.size(),
                                            "user_likes", v.likes.contains(u.id) ? 1 : 0, "can_like", 1)));
                        }
                    }
                }
                return ok(posts);
            }
            // The type parameter, which VK's likes.add requires, is never read here. Whatever post
            // matches owner_id and item_id gets the like.
            case "likes.add": {
                for (Video v : videos) {
                    if (String.valueOf(v.ownerId).equals(r.param("owner_id"))
                            && String.valueOf(v.postId).equals(r.param("item_id"))) {
                        v.likes.add(u.id);
                        return ok(map("likes", v.likes.size()));
                    }
                }
                return error(r, 100, "One of the parameters specified was missing or invalid: object not found");
            }
            default:
                return error(r, 3, "Unknown method passed");
        }
    }

    /** https://oauth.vk.com/authorize: approves a local account, then blank.html#access_token=&amp;user_id= */
    Response authorize(Request r) {
        // No client_id, scope or state is read here. VK's page refuses a request without client_id
        // and sends state back in the redirect.
        String login = r.param("login");
        if (login == null) return PlatformServer.signInPage(r, "VK");
        String[] t = signIn(login);
        String redirect = r.param("redirect_uri", "https://oauth.vk.com/blank.html");
        return Response.redirect(PlatformServer.withParams(redirect, '#',
                map("access_token", t[0], "expires_in", 0, "user_id", t[1])));
    }

    /** /vk/img/… pictures and /vk/viewer/{comment|like|watch}?owner_id=&amp;video_id=&amp;login=&amp;text= */
    Response viewer(Request r) {
        if (r.path.startsWith("/vk/img/")) return PlatformServer.png();
        Video v = r.param("video_id") == null ? latestVideo() : video(r.param("owner_id"), r.param("video_id"));
        if (v == null) return Response.json(404, map("error", "no such video"));
        String login = r.param("login", "viewer");
        switch (r.path) {
            case "/vk/viewer/comment":
                return Response.json(200, map("comment_id", comment(v, login, r.param("text", ""))));
            case "/vk/viewer/like":
                return Response.json(200, map("likes", like(v, login)));
            case "/vk/viewer/watch":
                return Response.json(200, map("spectators", watch(v, login)));
            default:
                return null;
        }
    }
}
