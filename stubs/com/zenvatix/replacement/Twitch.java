/*
 * Part of the stand-in for the platforms' servers: the Twitch API paths the app declares
 * (/kraken/..., /api/channels/...), the Twitch sign-in page and the IRC chat over WebSocket.
 * Not part of the app.
 */
package com.zenvatix.replacement;

import com.zenvatix.replacement.PlatformServer.Request;
import com.zenvatix.replacement.PlatformServer.Response;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static com.zenvatix.replacement.PlatformServer.map;

public final class Twitch {
    static final class Channel {
        final String id;
        final String login;
        final String displayName;
        final String streamKey;
        volatile String status = "";
        volatile String liveSince;
        final Set<String> watchers = ConcurrentHashMap.newKeySet();

        Channel(String id, String login) {
            this.id = id;
            this.login = login;
            this.displayName = Character.toUpperCase(login.charAt(0)) + login.substring(1);
            this.streamKey = "live_" + id + "_" + PlatformServer.token().substring(0, 20);
        }

        Map<String, Object> json(boolean withKey) {
            // The logo always points at the same one-pixel picture. Followers and views are always
            // 0, game is always empty and the language is always "en", whichever channel this is.
            // Twitch reports each channel's own values for these.
            Map<String, Object> m = map("_id", id, "name", login, "display_name", displayName, "status", status,
                    "logo", PlatformServer.httpBase() + "/twitch/img/" + id + ".png", "game", "", "broadcaster_language", "en",
                    "followers", 0, "views", 0, "url", "https://www.twitch.tv/" + login);
            if (withKey) m.put("stream_key", streamKey);
            return m;
        }
    }

    /** One IRC connection. */
    static final class Client {
        final WebSockets.Conn conn;
        volatile String pass;
        volatile String nick;
        volatile boolean registered;
        volatile boolean tags;
        final Set<String> joined = ConcurrentHashMap.newKeySet();

        Client(WebSockets.Conn conn) {
            this.conn = conn;
        }
    }

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Channel> tokens = new ConcurrentHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    /** Channel ids; the first account gets the id ChatTestActivity names. */
    private final AtomicLong ids = new AtomicLong(132333989);
    /** PONGs the IRC server received, for tests of the chat's keep-alive. */
    public final AtomicInteger pongs = new AtomicInteger();

    void reset() {
        channels.clear();
        tokens.clear();
        ids.set(132333989);
        for (Client c : clients) c.conn.close();
        clients.clear();
        pongs.set(0);
    }

    private Channel channel(String login) {
        String l = login.toLowerCase(Locale.ROOT);
        return channels.computeIfAbsent(l, x -> new Channel(String.valueOf(ids.getAndIncrement()), x));
    }

    /** Signs {@code login} in as the sign-in page does and returns the access token. */
    public String signIn(String login) {
        String token = PlatformServer.token().substring(0, 30);
        tokens.put(token, channel(login));
        return token;
    }

    public String streamKey(String login) {
        return channel(login).streamKey;
    }

    public String status(String login) {
        return channel(login).status;
    }

    public boolean isLive(String login) {
        return channel(login).liveSince != null;
    }

    boolean publish(String streamKey) {
        for (Channel c : channels.values()) {
            if (c.streamKey.equals(streamKey)) {
                // Once a stream is published it stays live until reset(), because nothing else
                // ever clears liveSince. A Twitch stream goes offline when its publisher stops
                // sending.
                if (c.liveSince == null) c.liveSince = Instant.now().toString();
                return true;
            }
        }
        return false;
    }

    /** A viewer starts watching the channel's stream. Returns the viewers count. */
    public int watch(String channelLogin, String viewerLogin) {
        Channel c = channel(channelLogin);
        c.watchers.add(viewerLogin.toLowerCase(Locale.ROOT));
        return c.watchers.size();
    }

    /** A viewer's chat message in #channel, delivered to everyone joined there. */
    public void say(String channelLogin, String viewerLogin, String text) {
        Channel c = channel(channelLogin);
        Channel v = channel(viewerLogin);
        relay(null, "#" + c.login, v, text);
    }

    /** How many chat connections have joined #channel. */
    public int chatters(String channelLogin) {
        int n = 0;
        for (Client c : clients) {
            if (c.joined.contains("#" + channelLogin.toLowerCase(Locale.ROOT))) n++;
        }
        return n;
    }

    /** The server pings every connection; clients must answer PONG. */
    public void ping() {
        for (Client c : clients) {
            if (c.registered) c.conn.send("PING :tmi.twitch.tv");
        }
    }

    private void relay(Client from, String chan, Channel sender, String text) {
        Channel room = channels.get(chan.substring(1));
        for (Client c : clients) {
            if (c == from || !c.joined.contains(chan)) continue;
            // Badges and color are always empty, and mod, subscriber and turbo are always 0. The
            // id tag is a new UUID for each receiving connection, so one message reaches two
            // clients with two different ids. Twitch fills these tags from the sender's account
            // and gives each message a single id.
            String tags = !c.tags ? "" : "@badge-info=;badges=;color=;display-name=" + sender.displayName
                    + ";emotes=;id=" + UUID.randomUUID() + ";mod=0;room-id=" + (room == null ? "" : room.id)
                    + ";subscriber=0;tmi-sent-ts=" + System.currentTimeMillis() + ";turbo=0;user-id=" + sender.id + ";user-type= ";
            c.conn.send(tags + ":" + sender.login + "!" + sender.login + "@" + sender.login + ".tmi.twitch.tv PRIVMSG "
                    + chan + " :" + text);
        }
    }

    private static Response error(int status, String error, String message) {
        return Response.json(status, map("error", error, "status", status, "message", message));
    }

    /** /kraken/… and /api/channels/… as TwitchApi declares them. */
    Response api(Request r) {
        if (r.path.startsWith("/api/channels/") && r.path.endsWith("/chat_properties")) {
            if (r.header("Client-ID") == null) return error(400, "Bad Request", "No client id specified");
            return Response.json(200, map("id", channel(r.path.split("/")[3]).id, "web_socket_servers",
                    List.of(PlatformServer.HOST + ":" + PlatformServer.WS_PORT + "/twitch/irc")));
        }
        String[] parts = r.path.split("/");
        if (r.path.equals("/kraken/channel") && r.method.equals("GET")) {
            Channel c = tokens.get(String.valueOf(r.authorization()));
            if (c == null) return error(401, "Unauthorized", "invalid oauth token");
            return Response.json(200, c.json(true));
        }
        if (parts.length == 4 && parts[2].equals("streams") && r.method.equals("GET")) {
            if (r.header("Client-ID") == null) return error(400, "Bad Request", "No client id specified");
            PlatformServer.scanIngest(this::publish);
            for (Channel c : channels.values()) {
                if (c.id.equals(parts[3])) {
                    if (c.liveSince == null) return Response.json(200, map("stream", null));
                    return Response.json(200, map("stream", map("_id", Long.parseLong(c.id) * 10, "game", "",
                            "viewers", c.watchers.size(), "created_at", c.liveSince, "stream_type", "live",
                            "channel", c.json(false))));
                }
            }
            return error(404, "Not Found", "Channel '" + parts[3] + "' does not exist");
        }
        if (parts.length == 4 && parts[2].equals("channels") && r.method.equals("PUT")) {
            Channel c = tokens.get(String.valueOf(r.authorization()));
            if (c == null) return error(401, "Unauthorized", "invalid oauth token");
            if (!c.id.equals(parts[3])) return error(403, "Forbidden", "Not the channel's editor");
            String status = r.param("channel[status]");
            if (status != null) c.status = status;
            return Response.json(200, c.json(false));
        }
        return error(404, "Not Found", "No such path");
    }

    /** /twitch/oauth2/authorize (sign-in page), /twitch/img/…, /twitch/viewer/{say|watch}?channel=&amp;login=&amp;text= */
    Response http(Request r) {
        if (r.path.startsWith("/twitch/img/")) return PlatformServer.png();
        if (r.path.startsWith("/twitch/oauth2/authorize")) {
            String login = r.param("login");
            if (login == null) return PlatformServer.signInPage(r, "Twitch");
            return Response.redirect(PlatformServer.withParams(r.param("redirect_uri", ""), '#', map(
                    "access_token", signIn(login), "scope", r.param("scope", ""), "state", r.param("state"),
                    "token_type", "bearer")));
        }
        String channel = r.param("channel", "streamer");
        String login = r.param("login", "viewer");
        switch (r.path) {
            case "/twitch/viewer/say":
                say(channel, login, r.param("text", ""));
                return Response.json(200, map("sent", true));
            case "/twitch/viewer/watch":
                return Response.json(200, map("viewers", watch(channel, login)));
            default:
                return null;
        }
    }

    /** ws://localhost:18081/twitch/irc */
    WebSockets.Handler irc() {
        return new WebSockets.Handler() {
            @Override
            public void onOpen(WebSockets.Conn c) {
                Client client = new Client(c);
                c.state = client;
                clients.add(client);
            }

            @Override
            public void onText(WebSockets.Conn c, String text) {
                for (String line : text.split("\r?\n")) {
                    if (!line.isEmpty()) line((Client) c.state, line);
                }
            }

            @Override
            public void onClose(WebSockets.Conn c) {
                clients.remove((Client) c.state);
            }
        };
    }

    private void line(Client c, String line) {
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.ROOT);
        String args = sp < 0 ? "" : line.substring(sp + 1);
        String host = ":tmi.twitch.tv ";
        switch (cmd) {
            case "CAP":
                // Every CAP REQ is acknowledged, but only twitch.tv/tags changes what this server
                // sends. The membership and commands capabilities are acknowledged and then have
                // no effect here, while on Twitch they turn on extra messages.
                if (args.startsWith("REQ")) {
                    c.tags |= args.contains("twitch.tv/tags");
                    c.conn.send(host + "CAP * ACK " + args.substring(4));
                }
                break;
            case "PASS":
                c.pass = args.startsWith("oauth:") ? args.substring(6) : args;
                break;
            case "NICK": {
                String nick = args.trim().toLowerCase(Locale.ROOT);
                Channel owner = c.pass == null ? null : tokens.get(c.pass);
                boolean anonymous = c.pass == null && nick.startsWith("justinfan");
                if (!anonymous && (owner == null || !owner.login.equals(nick))) {
                    c.conn.send(host + "NOTICE * :Login authentication failed");
                    c.conn.close();
                    return;
                }
                c.nick = nick;
                c.registered = true;
                c.conn.send(host + "001 " + nick + " :Welcome, GLHF!\r\n" + host + "002 " + nick
                        + " :Your host is tmi.twitch.tv\r\n" + host + "003 " + nick + " :This server is rather new\r\n"
                        + host + "004 " + nick + " :-\r\n" + host + "375 " + nick + " :-\r\n" + host + "372 " + nick
                        + " :You are in a maze of twisty passages, all alike.\r\n" + host + "376 " + nick + " :>");
                break;
            }
            case "PING":
                c.conn.send("PONG " + (args.isEmpty() ? ":tmi.twitch.tv" : args));
                break;
            case "PONG":
                // A PONG is only counted. A connection that never answers ping() stays open here,
                // whereas Twitch closes connections that stop answering its PINGs.
                pongs.incrementAndGet();
                break;
            default:
                if (!c.registered) return;
                String prefix = ":" + c.nick + "!" + c.nick + "@" + c.nick + ".tmi.twitch.tv ";
                if (cmd.equals("JOIN")) {
                    for (String chan : args.trim().toLowerCase(Locale.ROOT).split(",")) {
                        c.joined.add(chan);
                        c.conn.send(prefix + "JOIN " + chan + "\r\n:" + c.nick + ".tmi.twitch.tv 353 " + c.nick + " = "
                                + chan + " :" + c.nick + "\r\n:" + c.nick + ".tmi.twitch.tv 366 " + c.nick + " " + chan
                                + " :End of /NAMES list");
                    }
                } else if (cmd.equals("PART")) {
                    c.joined.remove(args.trim().toLowerCase(Locale.ROOT));
                    c.conn.send(prefix + "PART " + args.trim().toLowerCase(Locale.ROOT));
                } else if (cmd.equals("PRIVMSG")) {
                    int colon = args.indexOf(" :");
                    if (colon < 0 || c.nick.startsWith("justinfan")) return;
                    relay(c, args.substring(0, colon).trim().toLowerCase(Locale.ROOT), channel(c.nick), args.substring(colon + 2));
                } else {
                    c.conn.send(host + "421 " + c.nick + " " + cmd + " :Unknown command");
                }
        }
    }
}
