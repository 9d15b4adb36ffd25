/*
 * Stands in for the platforms' servers (OK API and chat, VK API, YouTube Data API and Google's
 * token endpoint, Twitch API and IRC, DonationAlerts, the sign-in pages) on this machine.
 * Answers come from in-memory state that the calls build. Not part of the app.
 */
package com.zenvatix.replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts everything: HTTP on {@link #HTTP_PORT}, HTTPS on {@link #HTTPS_PORT} (for the hosts that
 * served SDKs or the code fix, mapped to 127.0.0.1 by the run's hosts file), WebSocket on
 * {@link #WS_PORT} and secure WebSocket on {@link #WSS_PORT}.
 */
public final class PlatformServer {
    public static final String HOST = "localhost";
    public static final int HTTP_PORT = Integer.getInteger("replacement.http.port", 18080);
    public static final int HTTPS_PORT = Integer.getInteger("replacement.https.port", 443);
    public static final int WS_PORT = Integer.getInteger("replacement.ws.port", 18081);
    public static final int WSS_PORT = Integer.getInteger("replacement.wss.port", 18443);
    static final String KEYSTORE = System.getProperty("replacement.keystore", "target/replacement.jks");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static PlatformServer running;

    public final DonationAlerts donations = new DonationAlerts();
    public final Ok ok = new Ok();
    public final Vk vk = new Vk();
    public final YouTube youtube = new YouTube();
    public final Twitch twitch = new Twitch();

    private HttpServer http;
    private HttpsServer https;
    private WebSockets ws;
    private WebSockets wss;

    /** Starts the program once per class loader and returns it; later calls return the same one. */
    public static synchronized PlatformServer start() throws IOException {
        if (running == null) {
            // A copy of this class in another class loader (another Robolectric sandbox) may hold the ports.
            Object other = System.getProperties().get(STOP_KEY);
            if (other instanceof Runnable && other != STOPPER) ((Runnable) other).run();
            // Another run on this machine may hold the ports for a while: wait for them.
            for (int attempt = 0; running == null; attempt++) {
                PlatformServer server = new PlatformServer();
                try {
                    server.listen();
                    running = server;
                } catch (java.net.BindException e) {
                    server.close();
                    if (attempt >= 120 || !String.valueOf(e.getMessage()).contains("in use")) throw e;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        throw new IOException(ie);
                    }
                }
            }
        }
        System.getProperties().put(STOP_KEY, STOPPER);
        return running;
    }

    private static final String STOP_KEY = "com.zenvatix.replacement.stop";
    private static final Runnable STOPPER = PlatformServer::stop;

    /** The running program (started if it was not). */
    public static PlatformServer get() {
        try {
            return start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
            System.getProperties().remove(STOP_KEY, STOPPER);
        }
    }

    private void close() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (ws != null) ws.close();
        if (wss != null) wss.close();
    }

    /** Forgets every account, broadcast, comment and viewer. */
    public synchronized void reset() {
        donations.reset();
        ok.reset();
        vk.reset();
        youtube.reset();
        twitch.reset();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Platform replacement: http://" + HOST + ":" + HTTP_PORT + "/, https on " + HTTPS_PORT
                + ", ws://" + HOST + ":" + WS_PORT + "/, wss://" + HOST + ":" + WSS_PORT + "/");
        Thread.currentThread().join();
    }

    private void listen() throws IOException {
        SSLContext ssl = sslContext();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 64);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            route(s, "/api2/", donations::api);
            route(s, "/widget/", donations::widget);
            route(s, "/da/", donations::site);
            route(s, "/r/", donations::page);
            route(s, "/ok/", ok::http);
            route(s, "/method/", vk::api);
            route(s, "/authorize", vk::authorize);
            route(s, "/blank.html", r -> Response.html("<html><body></body></html>"));
            route(s, "/vk/", vk::viewer);
            route(s, "/youtube/v3/", youtube::api);
            route(s, "/google/", youtube::auth);
            route(s, "/kraken/", twitch::api);
            route(s, "/api/channels/", twitch::api);
            route(s, "/twitch/", twitch::http);
            route(s, "/ingest/", this::ingest);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-http");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        ws = new WebSockets(WS_PORT, null, this::socket);
        wss = new WebSockets(WSS_PORT, ssl, this::socket);
    }

    private WebSockets.Handler socket(String path) {
        if (path.startsWith("/ok/chat/")) return ok.chat(path.substring("/ok/chat/".length()));
        if (path.startsWith("/twitch/irc")) return twitch.irc();
        return null;
    }

    /** A publisher reached the ingest: /ingest/{stream key} (what an RTMP ingest would see). */
    private Response ingest(Request r) {
        String key = r.path.substring("/ingest/".length());
        boolean known = publish(key);
        return known ? Response.json(200, map("stream_key", key, "live", true))
                : Response.json(404, map("error", "unknown stream key"));
    }

    /** Marks the stream with this key as receiving video on every platform that issued it. */
    public boolean publish(String streamKey) {
        return youtube.publish(streamKey) | twitch.publish(streamKey);
    }

    private static final java.util.List<File> INGEST_FOLDERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Files {@code <stream key>.flv} that a publisher writes in this folder count as video reaching
     * the ingest (the native RTMP stand-in writes there).
     */
    public static void watchIngestFolder(File folder) {
        INGEST_FOLDERS.add(folder);
    }

    static void scanIngest(java.util.function.Predicate<String> publish) {
        for (File folder : INGEST_FOLDERS) {
            File[] files = folder.listFiles((d, n) -> n.endsWith(".flv"));
            if (files == null) continue;
            for (File f : files) {
                // Any .flv file longer than 13 bytes puts its stream live, and its contents are
                // never read. A real ingest only does this when it receives a stream it can read.
                if (f.length() > 13) publish.test(f.getName().substring(0, f.getName().length() - 4));
            }
        }
    }

    private static SSLContext sslContext() throws IOException {
        File store = new File(KEYSTORE);
        if (!store.isFile()) {
            File script = new File("stubs/server/make-cert.sh");
            try {
                Process p = new ProcessBuilder("sh", script.getPath(), store.getAbsoluteFile().getParent())
                        .inheritIO().start();
                p.waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        try (InputStream in = new FileInputStream(store)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("keystore " + store.getAbsolutePath(), e);
        }
    }

    interface Route {
        Response handle(Request r) throws Exception;
    }

    private static void route(HttpServer server, String prefix, Route route) {
        server.createContext(prefix, ex -> {
            Response resp;
            try {
                resp = route.handle(new Request(ex));
            } catch (Exception e) {
                e.printStackTrace();
                resp = Response.json(500, map("error", String.valueOf(e)));
            }
            if (resp == null) resp = Response.text(404, "not found");
            try {
                resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
                ex.getResponseHeaders().set("Content-Type", resp.type);
                byte[] body = resp.body.getBytes(resp.binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
                boolean noBody = resp.code == 204 || "HEAD".equals(ex.getRequestMethod());
                ex.sendResponseHeaders(resp.code, noBody ? -1 : body.length);
                if (!noBody) {
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body);
                    }
                }
            } finally {
                ex.close();
            }
        });
    }

    /** One HTTP request: method, path, query and form parameters, body, headers. */
    static final class Request {
        final String method;
        final String path;
        final String host;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> query = new LinkedHashMap<>();
        final String body;
        private final HttpExchange ex;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            parseForm(ex.getRequestURI().getRawQuery(), query);
            params.putAll(query);
            boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
            try (InputStream in = gzip ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        JsonElement json() {
            return JsonParser.parseString(body.isEmpty() ? "{}" : body);
        }

        /** The bearer/OAuth token of the Authorization header, without its scheme. */
        String authorization() {
            String a = header("Authorization");
            if (a == null) return null;
            int sp = a.indexOf(' ');
            return sp < 0 ? a : a.substring(sp + 1).trim();
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static final class Response {
        final int code;
        final String type;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();
        boolean binary;

        Response binary() {
            binary = true;
            return this;
        }

        Response(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Response json(int code, Object value) {
            return new Response(code, "application/json; charset=UTF-8", GSON.toJson(value));
        }

        static Response text(int code, String text) {
            return new Response(code, "text/plain; charset=UTF-8", text);
        }

        static Response html(String html) {
            return new Response(200, "text/html; charset=UTF-8", html);
        }

        static Response redirect(String location) {
            Response r = new Response(302, "text/plain; charset=UTF-8", "");
            r.headers.put("Location", location);
            return r;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An ordered map from alternating keys and values, for JSON answers. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /**
     * The plain sign-in page every platform shares: without {@code login} it shows a form that asks
     * for a local account name; with it, the account is approved and the browser is sent on.
     */
    static Response signInPage(Request r, String platform) {
        StringBuilder hidden = new StringBuilder();
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (!e.getKey().equals("login")) {
                hidden.append("<input type=\"hidden\" name=\"").append(escape(e.getKey())).append("\" value=\"")
                        .append(escape(e.getValue())).append("\">");
            }
        }
        // Any account name typed into the form is approved at once, with no password and no check
        // that the account exists, unlike the platforms' real sign-in pages, which ask for
        // credentials.
        return Response.html("<!DOCTYPE html><html><head><title>" + platform + " sign-in</title></head><body>"
                + "<h1>" + platform + " (local replacement)</h1><form method=\"get\" action=\"" + escape(r.path) + "\">"
                + hidden + "<label>Account <input name=\"login\" value=\"streamer\"></label>"
                + "<button type=\"submit\">Allow</button></form></body></html>");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Appends {@code params} to {@code uri} after {@code sep} ('?' or '#'). */
    static String withParams(String uri, char sep, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(uri);
        boolean first = sep != '?' || uri.indexOf('?') < 0;
        if (!first) sb.append('&');
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() == null) continue;
            sb.append(first ? sep : '&').append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            first = false;
        }
        return sb.toString();
    }

    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** A small picture for every avatar and thumbnail address the replacement hands out. */
    static Response png() {
        return new Response(200, "image/png", new String(PNG, StandardCharsets.ISO_8859_1)).binary();
    }

    public static String httpBase() {
        return "http://" + HOST + ":" + HTTP_PORT;
    }
}
